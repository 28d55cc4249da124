/*
 * Local stand-in for the IxriRa HTTP API, for trying the SDK on this machine. It is NOT the real
 * service: it serves only the /v1 paths the SDK's resources call, keeps everything in memory for
 * as long as it runs, and computes every reply from the requests it has received. Fees are a flat
 * 1.5% of the amount (rounded down). Settlements group captured payments by capture day, less
 * refunds and fees; each settlement with money in it has one scheduled payout.
 *
 * Run from the project root (see README): java -cp "$(cat target/cp.txt)" stubs/IxriRaStandIn.java 8089
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class IxriRaStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Map<String, Map<String, Object>> quotes = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> qrStatic = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> qrDynamic = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> refunds = new LinkedHashMap<>();
    /** First reply per "path|Idempotency-Key", replayed for a repeated create. */
    static final Map<String, Reply> idempotentReplies = new HashMap<>();
    static long sequence = 0;

    record Reply(int status, String contentType, byte[] body) {}

    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Longer prefixes first, so "payments/lookup" is not read as a payment id. */
    static final List<String> RESOURCES = List.of("payment-quotes", "payments/lookup", "payments",
            "checkout/sessions", "qr/static", "qr/dynamic", "refunds", "settlements/preview", "settlements",
            "wallet", "payouts");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8089");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", IxriRaStandIn::handle);
        server.start();
        System.out.println("IxriRa stand-in (local, not the real service) on http://localhost:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                throw new Failure(401, "Missing or invalid 'Authorization: Bearer <key>' header.");
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            @SuppressWarnings("unchecked")
            Map<String, Object> body = raw.length == 0 ? new LinkedHashMap<>() : JSON.readValue(raw, Map.class);
            String idempotencyKey = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            String slot = "POST".equals(method) && idempotencyKey != null ? path + "|" + idempotencyKey : null;
            if (slot != null && idempotentReplies.containsKey(slot)) {
                reply = idempotentReplies.get(slot);
            } else {
                reply = route(method, path, query(exchange.getRequestURI().getRawQuery()), body);
                if (slot != null) idempotentReplies.put(slot, reply);
            }
        } catch (Failure f) {
            reply = json(f.status, Map.of("message", f.getMessage()));
        } catch (Exception e) {
            reply = json(400, Map.of("message", "Invalid request: " + e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    static Reply route(String method, String path, Map<String, String> q, Map<String, Object> b) throws Exception {
        String rest = path.startsWith("/v1/") ? path.substring(4) : "";
        String resource = rest;
        String id = null;
        String action = null;
        for (String r : RESOURCES) {
            if (rest.equals(r) || rest.startsWith(r + "/")) {
                String[] tail = rest.substring(r.length()).split("/");
                resource = r;
                id = tail.length > 1 ? tail[1] : null;
                action = tail.length > 2 ? tail[2] : null;
                break;
            }
        }
        String route = method + " " + resource + (id != null ? "/{id}" : "") + (action != null ? "/" + action : "");
        switch (route) {
            case "POST payment-quotes": return data(createQuote(b));
            case "POST payments": return data(createPayment(b));
            case "GET payments": return data(listPayments(q.get("paymentMethod"), q.get("view")));
            case "GET payments/{id}": return data(view(find(payments, id), q.get("view")));
            case "POST payments/lookup": return data(lookup(b));
            case "POST payments/{id}/sync": return data(sync(find(payments, id)));
            case "POST payments/{id}/capture":
                return data(transition(find(payments, id), "authorized", "captured", "capturedAt"));
            case "POST payments/{id}/cancel-authorization":
                return data(transition(find(payments, id), "authorized", "cancelled", "cancelledAt"));
            case "POST payments/{id}/refunds": return data(createRefund(find(payments, id), b));
            case "POST checkout/sessions": return data(createSession(b));
            case "GET checkout/sessions": return data(new ArrayList<>(sessions.values()));
            case "GET checkout/sessions/{id}": return data(find(sessions, id));
            case "POST checkout/sessions/{id}/expire":
                return data(transition(find(sessions, id), "open", "expired", "expiredAt"));
            case "POST qr/static": return data(createStaticQr(b));
            case "GET qr/static": return data(new ArrayList<>(qrStatic.values()));
            case "GET qr/static/{id}": return data(find(qrStatic, id));
            case "POST qr/static/{id}/revoke":
                return data(transition(find(qrStatic, id), "active", "revoked", "revokedAt"));
            case "GET qr/static/{id}/render": return svg(find(qrStatic, id), q.get("size"));
            case "GET qr/static/{id}/png": return png(find(qrStatic, id), q.get("size"));
            case "POST qr/dynamic": return data(createDynamicQr(b));
            case "GET qr/dynamic": return data(new ArrayList<>(qrDynamic.values()));
            case "GET qr/dynamic/{id}": return data(find(qrDynamic, id));
            case "POST qr/dynamic/{id}/cancel":
                return data(transition(find(qrDynamic, id), "active", "cancelled", "cancelledAt"));
            case "GET qr/dynamic/{id}/render": return svg(find(qrDynamic, id), q.get("size"));
            case "GET qr/dynamic/{id}/png": return png(find(qrDynamic, id), q.get("size"));
            case "GET refunds": return data(new ArrayList<>(refunds.values()));
            case "GET refunds/{id}": return data(find(refunds, id));
            case "GET settlements/preview": return data(totals(settlements().values()));
            case "GET settlements": return data(new ArrayList<>(settlements().values()));
            case "GET settlements/{id}": return data(find(settlements(), id));
            case "GET settlements/{id}/readiness": return data(readiness(find(settlements(), id)));
            case "GET wallet": return data(wallet());
            case "GET payouts": return data(new ArrayList<>(payouts().values()));
            case "GET payouts/{id}": return data(find(payouts(), id));
            default: throw new Failure(404, "No such endpoint: " + method + " " + path);
        }
    }

    // --- payments, quotes, checkout, QR, refunds ---

    static Map<String, Object> createQuote(Map<String, Object> b) {
        long amount = amount(b.get("amount"), b.getOrDefault("currency", "XAF"));
        Map<String, Object> quote = store("quo", quotes, b);
        quote.put("amount", amount);
        quote.put("currency", "XAF");
        quote.put("feeAmount", fee(amount));
        quote.put("totalAmount", amount + fee(amount));
        quote.put("expiresAt", Instant.now().plusSeconds(900).toString());
        return quote;
    }

    static Map<String, Object> createPayment(Map<String, Object> b) {
        long amount = amount(b.get("amount"), b.getOrDefault("currency", "XAF"));
        if (b.get("paymentMethod") == null || String.valueOf(b.get("paymentMethod")).isBlank()) {
            throw new Failure(400, "paymentMethod is required.");
        }
        Map<String, Object> payment = store("pay", payments, b);
        payment.put("amount", amount);
        payment.put("currency", "XAF");
        payment.put("status", "authorized");
        payment.put("refundedAmount", 0L);
        return payment;
    }

    static List<Map<String, Object>> listPayments(String paymentMethod, String view) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : payments.values()) {
            if (paymentMethod == null || paymentMethod.equals(p.get("paymentMethod"))) out.add(view(p, view));
        }
        return out;
    }

    /** view=summary keeps only the headline fields; any other view returns the whole payment. */
    static Map<String, Object> view(Map<String, Object> payment, String view) {
        if (!"summary".equals(view)) return payment;
        Map<String, Object> summary = new LinkedHashMap<>();
        for (String k : List.of("id", "status", "amount", "currency", "paymentMethod")) summary.put(k, payment.get(k));
        return summary;
    }

    static Map<String, Object> lookup(Map<String, Object> b) {
        if (b.get("paymentId") != null) return find(payments, String.valueOf(b.get("paymentId")));
        for (String field : List.of("merchantReference", "clientReference")) {
            if (b.get(field) == null) continue;
            for (Map<String, Object> p : payments.values()) {
                if (b.get(field).equals(p.get(field))) return p;
            }
            throw new Failure(404, "No payment with " + field + " '" + b.get(field) + "'.");
        }
        throw new Failure(400, "Give paymentId, merchantReference or clientReference.");
    }

    static Map<String, Object> sync(Map<String, Object> payment) {
        payment.put("syncedAt", Instant.now().toString());
        return payment;
    }

    /** Moves from one status to the next, stamping the time; from any other status it is a 409. */
    static Map<String, Object> transition(Map<String, Object> item, String from, String to, String stamp) {
        if (!from.equals(item.get("status"))) {
            throw new Failure(409, "Cannot move " + item.get("id") + " from '" + item.get("status") + "' to '" + to + "'.");
        }
        item.put("status", to);
        item.put(stamp, Instant.now().toString());
        return item;
    }

    static Map<String, Object> createSession(Map<String, Object> b) {
        long amount = amount(b.get("amount"), b.getOrDefault("currency", "XAF"));
        long minutes = b.get("expiresInMinutes") != null ? ((Number) b.get("expiresInMinutes")).longValue() : 30;
        Map<String, Object> session = store("cs", sessions, b);
        session.put("amount", amount);
        session.put("currency", "XAF");
        session.put("status", "open");
        session.put("expiresAt", Instant.now().plusSeconds(minutes * 60).toString());
        return session;
    }

    static Map<String, Object> createStaticQr(Map<String, Object> b) {
        if (b.get("name") == null || String.valueOf(b.get("name")).isBlank()) {
            throw new Failure(400, "A non-empty 'name' is required.");
        }
        Map<String, Object> qr = store("qrs", qrStatic, b);
        qr.put("status", "active");
        qr.put("payload", "ixrira://qr/static/" + qr.get("id"));
        return qr;
    }

    static Map<String, Object> createDynamicQr(Map<String, Object> b) {
        long amount = amount(b.get("amount"), b.getOrDefault("currency", "XAF"));
        long seconds = b.get("expiresInSeconds") != null ? ((Number) b.get("expiresInSeconds")).longValue() : 300;
        Map<String, Object> qr = store("qrd", qrDynamic, b);
        qr.put("amount", amount);
        qr.put("currency", "XAF");
        qr.put("status", "active");
        qr.put("payload", "ixrira://qr/dynamic/" + qr.get("id") + "?amount=" + amount + "&currency=XAF");
        qr.put("expiresAt", Instant.now().plusSeconds(seconds).toString());
        return qr;
    }

    /** Refunds the given amount, or all that is left of a captured payment; never more than is left. */
    static Map<String, Object> createRefund(Map<String, Object> payment, Map<String, Object> b) {
        long refunded = ((Number) payment.get("refundedAmount")).longValue();
        long left = ("captured".equals(payment.get("status")) ? ((Number) payment.get("amount")).longValue() : 0) - refunded;
        long amount = b.get("amount") != null ? amount(b.get("amount"), "XAF") : left;
        if (left <= 0 || amount > left) {
            throw new Failure(409, "Only " + Math.max(0, left) + " XAF of " + payment.get("id") + " can be refunded.");
        }
        payment.put("refundedAmount", refunded + amount);
        Map<String, Object> refund = store("ref", refunds, b);
        refund.put("paymentId", payment.get("id"));
        refund.put("amount", amount);
        refund.put("currency", "XAF");
        refund.put("status", "succeeded");
        return refund;
    }

    // --- settlements, wallet, payouts: derived from captured payments less refunds ---

    static Map<String, Map<String, Object>> settlements() {
        Map<String, Map<String, Object>> out = new TreeMap<>();
        for (Map<String, Object> p : payments.values()) {
            if (!"captured".equals(p.get("status"))) continue;
            String day = String.valueOf(p.get("capturedAt")).substring(0, 10);
            Map<String, Object> s = out.computeIfAbsent("stl_" + day.replace("-", ""), id -> {
                Map<String, Object> settlement = new LinkedHashMap<>(Map.of("id", id, "date", day));
                settlement.putAll(totals(List.of()));
                return settlement;
            });
            long amount = ((Number) p.get("amount")).longValue();
            long refunded = ((Number) p.get("refundedAmount")).longValue();
            add(s, "grossAmount", amount);
            add(s, "refundedAmount", refunded);
            add(s, "feeAmount", fee(amount));
            add(s, "netAmount", amount - refunded - fee(amount));
            add(s, "paymentCount", 1);
        }
        return out;
    }

    static Map<String, Object> totals(Iterable<Map<String, Object>> settlements) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("currency", "XAF");
        for (String k : List.of("grossAmount", "refundedAmount", "feeAmount", "netAmount", "paymentCount")) {
            t.put(k, 0L);
            for (Map<String, Object> s : settlements) add(t, k, ((Number) s.get(k)).longValue());
        }
        return t;
    }

    static Map<String, Object> readiness(Map<String, Object> settlement) {
        boolean ready = ((Number) settlement.get("netAmount")).longValue() > 0;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("settlementId", settlement.get("id"));
        r.put("ready", ready);
        r.put("reason", ready ? "net amount to pay out" : "nothing left after refunds and fees");
        return r;
    }

    static Map<String, Object> wallet() {
        Map<String, Object> t = totals(settlements().values());
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("currency", "XAF");
        w.put("availableBalance", t.get("netAmount"));
        w.put("capturedAmount", t.get("grossAmount"));
        w.put("refundedAmount", t.get("refundedAmount"));
        w.put("feeAmount", t.get("feeAmount"));
        return w;
    }

    static Map<String, Map<String, Object>> payouts() {
        Map<String, Map<String, Object>> out = new TreeMap<>();
        for (Map<String, Object> s : settlements().values()) {
            if (((Number) s.get("netAmount")).longValue() <= 0) continue;
            String id = "po_" + String.valueOf(s.get("id")).substring(4);
            Map<String, Object> payout = new LinkedHashMap<>();
            payout.put("id", id);
            payout.put("settlementId", s.get("id"));
            payout.put("amount", s.get("netAmount"));
            payout.put("currency", "XAF");
            payout.put("status", "scheduled");
            out.put(id, payout);
        }
        return out;
    }

    // --- QR images: a 16x16 grid of the SHA-256 bits of the QR's payload ---

    static boolean[] grid(Map<String, Object> qr) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(qr.get("payload")).getBytes(StandardCharsets.UTF_8));
        boolean[] cells = new boolean[256];
        for (int i = 0; i < 256; i++) cells[i] = (hash[i / 8] >> (7 - i % 8) & 1) == 1;
        return cells;
    }

    static int size(String size) {
        int n = size != null ? Integer.parseInt(size) : 256;
        if (n < 16 || n > 2048) throw new Failure(400, "size must be between 16 and 2048.");
        return n;
    }

    static Reply svg(Map<String, Object> qr, String sizeParam) throws Exception {
        int size = size(sizeParam);
        boolean[] cells = grid(qr);
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + size
                + "\" height=\"" + size + "\" viewBox=\"0 0 16 16\"><rect width=\"16\" height=\"16\" fill=\"#fff\"/>");
        for (int i = 0; i < 256; i++) {
            if (cells[i]) svg.append("<rect x=\"").append(i % 16).append("\" y=\"").append(i / 16)
                    .append("\" width=\"1\" height=\"1\"/>");
        }
        svg.append("</svg>");
        return new Reply(200, "image/svg+xml", svg.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply png(Map<String, Object> qr, String sizeParam) throws Exception {
        int size = size(sizeParam);
        boolean[] cells = grid(qr);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.BLACK);
        for (int i = 0; i < 256; i++) {
            if (cells[i]) g.fillRect(i % 16 * size / 16, i / 16 * size / 16, size / 16 + 1, size / 16 + 1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // --- helpers ---

    static long amount(Object amount, Object currency) {
        if (!"XAF".equals(currency)) throw new Failure(400, "Only XAF is supported, not '" + currency + "'.");
        if (!(amount instanceof Integer || amount instanceof Long) || ((Number) amount).longValue() <= 0) {
            throw new Failure(400, "amount must be a positive whole number of XAF.");
        }
        return ((Number) amount).longValue();
    }

    static long fee(long amount) {
        return amount * 15 / 1000;
    }

    static void add(Map<String, Object> map, String key, long value) {
        map.put(key, ((Number) map.getOrDefault(key, 0L)).longValue() + value);
    }

    /** Saves a new item under a fresh id, starting from the fields the caller sent. */
    static Map<String, Object> store(String prefix, Map<String, Map<String, Object>> items, Map<String, Object> fields) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", prefix + "_" + (++sequence));
        fields.forEach((k, v) -> { if (!"id".equals(k)) item.put(k, v); });
        item.put("createdAt", Instant.now().toString());
        items.put((String) item.get("id"), item);
        return item;
    }

    static Map<String, Object> find(Map<String, Map<String, Object>> items, String id) {
        Map<String, Object> item = items.get(id);
        if (item == null) throw new Failure(404, "No such object: '" + id + "'.");
        return item;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static Reply data(Object value) throws IOException {
        return json(200, Map.of("data", value));
    }

    static Reply json(int status, Object value) throws IOException {
        return new Reply(status, "application/json", JSON.writeValueAsBytes(value));
    }
}
