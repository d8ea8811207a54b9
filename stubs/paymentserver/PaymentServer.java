// Stand-in for the operator's payment server and its card and Satim pages, which cannot be had
// here: a JDK HTTP server on 127.0.0.1 that computes every answer from /paymentserver/data.json
// and the request. GET /config gives the remote-config values (URLs pointing here, API
// credentials); every POST needs the Basic credentials. Run: java paymentserver.PaymentServer PORT
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer implements AutoCloseable {

    private static final String UNKNOWN_NUMBER = "numéro introuvable";
    private static final String UNKNOWN_BILL = "facture introuvable";
    private static final String NO_DEBT = "aucune dette pour ce numéro";
    private static final String WRONG_CLIENT = "client non reconnu pour ce numéro";
    private static final String BAD_AMOUNT = "montant invalide";
    private static final String UNKNOWN_SERVICE = "service inconnu";

    /** Arabic for the messages the Satim paths can give. */
    private static final Map<String, String> ARABIC = Map.of(
            UNKNOWN_NUMBER, "الرقم غير موجود",
            UNKNOWN_BILL, "الفاتورة غير موجودة",
            NO_DEBT, "لا يوجد دين لهذا الرقم",
            WRONG_CLIENT, "الزبون غير معروف لهذا الرقم",
            BAD_AMOUNT, "المبلغ غير صالح",
            UNKNOWN_SERVICE, "خدمة غير معروفة",
            "identifiants invalides", "بيانات الدخول غير صحيحة");

    private final HttpServer server;
    private final JSONObject data;
    private final String base;
    /** Transactions by number: the receipt keys, plus "category" (internet, facture, lte). */
    private final Map<String, JSONObject> transactions = new HashMap<>();
    private int lastTransaction = 100000;

    public static void main(String[] args) throws IOException, JSONException {
        PaymentServer server = start(Integer.parseInt(args[0]));
        System.out.println("Payment server stand-in: " + server.getConfigUrl());
    }

    /** Port 0 takes any free port; getPort() tells which. close() stops the server. */
    public static PaymentServer start(int port) throws IOException, JSONException {
        return new PaymentServer(port);
    }

    private PaymentServer(int port) throws IOException, JSONException {
        try (InputStream in = PaymentServer.class.getResourceAsStream("/paymentserver/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getConfigUrl() {
        return base + "/config";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                get(exchange, path);
                return;
            }
            int status = 200;
            JSONObject reply;
            if (authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = post(path, form(exchange));
            } else {
                status = 401;
                reply = fail("identifiants invalides");
            }
            // The app re-reads Satim answers as UTF-8, so they name no charset.
            boolean satim = path.endsWith("/satim");
            if (satim && reply.getString("succes").equals("0")) {
                reply.put("messageAR", ARABIC.get(reply.getString("message")));
            }
            send(exchange, status, satim ? "application/json" : "application/json; charset=UTF-8", reply.toString());
        } catch (JSONException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", e.toString());
        }
    }

    private boolean authorized(String header) throws JSONException {
        String credentials = data.getString("api_user") + ":" + data.getString("api_pass");
        // Android's Base64.DEFAULT ends the value with a newline.
        return header != null && header.trim().equals(
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    private JSONObject post(String path, Map<String, String> form) throws JSONException {
        String nd = form.containsKey("nd_4gco20") ? form.get("nd_4gco20") : form.get("ndco20");
        JSONObject line = find(data.getJSONObject("internet"), nd);
        JSONObject lte = find(data.getJSONObject("lte"), nd);
        JSONObject bill = find(find(data.getJSONObject("bills"), nd), form.get("nfactco20"));
        JSONObject debt = find(data.getJSONObject("debts"), nd);
        switch (path) {
            case "/internet":
                return line == null ? fail(UNKNOWN_NUMBER) : reply(line, "type", "ncli", "offre", "amount", "type_client");
            case "/voucher/internet":
                if (line == null) {
                    return fail(UNKNOWN_NUMBER);
                }
                // The second step posts here too, with the voucher code.
                return form.containsKey("ticketco20") ? voucher(form, nd, line, "internet") : reply(line, "type", "ncli", "offre");
            case "/voucher/4g":
                return lte == null ? fail(UNKNOWN_NUMBER) : reply(lte, "type", "ncli");
            case "/voucher/4g/suite":
                return lte == null ? fail(UNKNOWN_NUMBER) : voucher(form, nd, lte, "4G");
            case "/facture":
                return bill == null ? fail(UNKNOWN_BILL) : reply(bill, "ncli", "montant");
            case "/dette":
                return debt == null ? fail(NO_DEBT) : reply(debt, "ncli", "montant");
            case "/internet/card":
            case "/internet/satim":
                return line == null ? fail(UNKNOWN_NUMBER) : pay(path, form, nd, line, "internet", form.get("montantco20"), null);
            case "/lte/card":
            case "/lte/satim":
                return lte == null ? fail(UNKNOWN_NUMBER) : pay(path, form, nd, lte, "lte", form.get("montant_4gco20"), null);
            case "/facture/card":
            case "/facture/satim":
                return bill == null ? fail(UNKNOWN_BILL) : pay(path, form, nd, bill, "facture", bill.getString("montant"), form.get("nfactco20"));
            case "/dette/card":
            case "/dette/satim":
                // Debts come back on the bills' return URL, as the app sends them as "facture";
                // the debt screen sends no invoice number, so the receipt's is empty.
                return debt == null || !"D".equals(form.get("categ")) ? fail(NO_DEBT)
                        : pay(path, form, nd, debt, "facture", debt.getString("montant"), "");
            case "/internet/return":
            case "/facture/return":
            case "/lte/return":
                return receipt(path.substring(1, path.indexOf("/return")), form.get("num_transco20"));
            default:
                return fail(UNKNOWN_SERVICE);
        }
    }

    /** Records an unpaid transaction; the card step answers its card page, the Satim step the Satim page. */
    private JSONObject pay(String path, Map<String, String> form, String nd, JSONObject account, String category,
                           String montant, String nfact) throws JSONException {
        String ncli = account.getString("ncli");
        if (form.containsKey("nclico20") && !ncli.equals(form.get("nclico20"))) {
            return fail(WRONG_CLIENT);
        }
        if (montant == null || !montant.matches("[1-9][0-9]*")) {
            return fail(BAD_AMOUNT);
        }
        String number = String.valueOf(++lastTransaction);
        JSONObject transaction = new JSONObject().put("category", category).put("num_trans", number)
                .put("num_recharge", nd).put("ncli", ncli).put("montant", montant);
        if (nfact != null) {
            transaction.put("nfact", nfact);
        }
        transactions.put(number, transaction);
        if (path.endsWith("/satim")) {
            return new JSONObject().put("succes", "1").put("URL", base + "/satim/" + number);
        }
        return new JSONObject().put("succes", "1").put("num_transaction", number).put("URL", base + "/card/" + number);
    }

    private JSONObject receipt(String category, String number) throws JSONException {
        JSONObject transaction = number == null ? null : transactions.get(number);
        if (transaction == null || !transaction.getString("category").equals(category)) {
            return fail("transaction introuvable");
        }
        if (!transaction.has("date_traitement")) {
            return fail("transaction non payée");
        }
        JSONObject receipt = new JSONObject(transaction.toString()).put("succes", "1");
        receipt.remove("category");
        return receipt;
    }

    /** Checks the voucher (exists, unused, right category) and uses it. */
    private JSONObject voucher(Map<String, String> form, String nd, JSONObject account, String category) throws JSONException {
        if (!account.getString("ncli").equals(form.get("nclico20"))) {
            return fail(WRONG_CLIENT);
        }
        JSONObject voucher = find(data.getJSONObject("vouchers"), form.get("ticketco20"));
        if (voucher == null) {
            return fail("ticket introuvable");
        }
        if (voucher.getBoolean("used")) {
            return fail("ticket déjà utilisé");
        }
        if (!voucher.getString("category").equals(category)) {
            return fail("ticket non valable pour ce service");
        }
        voucher.put("used", true);
        return new JSONObject().put("succes", "1").put("num_recharge", nd).put("ncli", account.getString("ncli"))
                .put("date_traitement", now()).put("num_transaction", String.valueOf(++lastTransaction));
    }

    private void get(HttpExchange exchange, String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        JSONObject transaction = parts.length == 3 ? transactions.get(parts[2]) : null;
        if (path.equals("/config")) {
            send(exchange, 200, "application/json; charset=UTF-8", config().toString());
        } else if (path.matches("/(internet|facture|lte)/return")) {
            page(exchange, 200, "Paiement terminé", "Vous pouvez revenir à l'application.");
        } else if (transaction != null && parts[1].equals("card")) {
            // The card page pays at once, then sends the browser to the category's return URL.
            if (!transaction.has("date_traitement")) {
                transaction.put("date_traitement", now()).put("num_trans_d", "D" + parts[2])
                        .put("auth_code_d", String.format("%06d", Math.floorMod(parts[2].hashCode() * 48271L, 1000000L)));
            }
            exchange.getResponseHeaders().set("Location", base + "/" + transaction.getString("category") + "/return");
            send(exchange, 302, "text/html; charset=UTF-8", "");
        } else if (transaction != null && parts[1].equals("satim")) {
            page(exchange, 200, "Paiement SATIM", "Transaction " + parts[2] + " : " + transaction.getString("montant") + " DA");
        } else {
            page(exchange, 404, "Page introuvable", "Aucune page à cette adresse.");
        }
    }

    private JSONObject config() throws JSONException {
        return new JSONObject()
                .put("URL_PaieInternetRecharge_new", base + "/internet")
                .put("URL_internet_recharge_suite_new", base + "/internet/card")
                .put("URL_internet_recharge_suite_satim", base + "/internet/satim")
                .put("URL_return_internet_new", base + "/internet/return")
                .put("URL_Paie4gRecharge_new", base + "/lte/card")
                .put("URL_Paie4gRecharge_satim", base + "/lte/satim")
                .put("URL_return_lte_new", base + "/lte/return")
                .put("URL_facture_pay_new", base + "/facture")
                .put("URL_facture_recharge_suite_new", base + "/facture/card")
                .put("URL_facture_recharge_suite_satim", base + "/facture/satim")
                .put("URL_return_facture_new", base + "/facture/return")
                .put("URL_dette_paiement", base + "/dette")
                .put("URL_dette_paiement_suite", base + "/dette/card")
                .put("URL_dette_paiement_suite_satim", base + "/dette/satim")
                .put("URL_voucher_internet_new", base + "/voucher/internet")
                .put("URL_voucher_4g_new", base + "/voucher/4g")
                .put("URL_voucher_4g_suite_new", base + "/voucher/4g/suite")
                .put("API_USER", data.getString("api_user"))
                .put("API_PASS", data.getString("api_pass"));
    }

    private static JSONObject find(JSONObject table, String key) {
        return table == null || key == null ? null : table.optJSONObject(key);
    }

    private static JSONObject reply(JSONObject record, String... keys) throws JSONException {
        JSONObject reply = new JSONObject().put("succes", "1");
        for (String key : keys) {
            reply.put(key, record.getString(key));
        }
        return reply;
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("succes", "0").put("message", message);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Volley's form bodies end with '&'. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void page(HttpExchange exchange, int status, String title, String text) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
