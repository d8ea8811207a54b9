package app.payment.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.u_2;

import dz.algerietelecom.rd.e_paiement.R;

/**
 * Every handler follows the same steps: get c, pass R.id.frame_menu, a new fragment and a tag to
 * c.o, then call c.h. A new fragment is made on each click, so no state carries over between
 * visits.
 */
public class PaymentMenuFragment extends Fragment {
    /**
     * The framework recreates fragments through this constructor, so it must stay public and take
     * no arguments.
     */
    public PaymentMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because container only supplies layout parameters, and the
        // returned view is added by the fragment machinery.
        View rootView = inflater.inflate(R.layout.fragment_menu_payment, container, false);


        ImageView img_paieInternet = rootView.findViewById(R.id.paieinternet);
        img_paieInternet.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                // Tags are plain strings. The back buttons in the payment fragments use "fMain"
                // for this menu.
                c.o(R.id.frame_menu, new InternetPaymentFragment(), "PaieInternetFragment");
                c.h();
            }
        });
        ImageView img_paie4G = rootView.findViewById(R.id.paie4g_adsl);
        img_paie4G.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                c.o(R.id.frame_menu, new Recharge4gPaymentFragment(), "Paie4gFragment");
                c.h();
            }
        });
        ImageView img_payerfacture = rootView.findViewById(R.id.img_paiefacture);
        img_payerfacture.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                c.o(R.id.frame_menu, new BillPaymentFragment(), "payFactureFragment");
                c.h();
            }
        });
        RelativeLayout button_payerfacturedette = rootView.findViewById(R.id.btn_facturedette);
        button_payerfacturedette.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                c.o(R.id.frame_menu, new DebtPaymentFragment(), "payFactureDatteFragment");
                c.h();
            }
        });
        ImageView img_ticketinternet = rootView.findViewById(R.id.img_ticketinternet);
        img_ticketinternet.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                c.o(R.id.frame_menu, new TicketInternetFragment(), "ticketInternetFragment");
                c.h();
            }
        });
        ImageView img_ticket4g = rootView.findViewById(R.id.img_ticket4g);
        img_ticket4g.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                u_2 c = H().m()
                        .f(null);
                c.o(R.id.frame_menu, new Voucher4gFragment(), "ticket4gFragment");
                c.h();
            }
        });


        // Both checks guard the lines below. A null n() result would throw, and without a current
        // focus there is no window token to pass.
        if (n() != null && n().getCurrentFocus() != null) {
            // Hide Keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) n().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusedView = n().getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        return rootView;
    }
}
