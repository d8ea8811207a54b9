package network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A form request whose reply is handed on as text, decoded with the charset of its Content-Type
 * (ISO-8859-1 when none is given). Callers override getHeaders and getParams.
 */
public class FormPostRequest extends StringRequest {

    public FormPostRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
