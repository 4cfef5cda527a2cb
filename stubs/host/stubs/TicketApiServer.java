/*
 * Stand-in for the ticket API server, which can't be had here: NorraTorClientService's four calls
 * served on 127.0.0.1, state in memory, seeded from an orders file. Each answer is wrapped as
 * {"data": ...}. The shop's side is plain calls: markReady and expire change an order and give the
 * push payload that the server would send to the ticket's device.
 */
package stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TicketApiServer {
    private final Gson gson = new GsonBuilder()
            .setDateFormat("EEE, dd MMM yyyy HH:mm:ss Z")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    private final List<Map<String, Object>> orders;
    private final HttpServer server;
    private int nextId = 1;
    /** What POST /api/v1/pub/feedback was sent, for the shop's side to read. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public TicketApiServer(Reader ordersFile) throws IOException {
        orders = gson.fromJson(ordersFile, new TypeToken<List<Map<String, Object>>>() {}.getType());
        for (Map<String, Object> order : orders) {
            order.put("ticket_meta", gson.toJson(order.get("ticket_meta")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/pub/", this::handle);
        server.start();
    }

    public static TicketApiServer fromOrdersFile() throws IOException {
        try (Reader reader = new FileReader("stubs/orders.json")) {
            return new TicketApiServer(reader);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The order as the server holds it, by its ticket number. */
    public synchronized Map<String, Object> order(int ticketNumber) {
        for (Map<String, Object> order : orders) {
            if (text(order.get("ticket_number")).equals(String.valueOf(ticketNumber))) return order;
        }
        throw new IllegalArgumentException("No order " + ticketNumber);
    }

    public synchronized String markReady(int ticketNumber) {
        Map<String, Object> order = order(ticketNumber);
        order.put("state", "notification_sent");
        order.put("notified_at", new Date());
        return push(order);
    }

    public synchronized String expire(int ticketNumber) {
        Map<String, Object> order = order(ticketNumber);
        order.put("is_expired", true);
        order.put("expired_at", new Date());
        return push(order);
    }

    private String push(Map<String, Object> order) {
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("ticket_id", order.get("id"));
        push.put("notif_type", "state_change");
        push.put("state", order.get("state"));
        push.put("is_expired", Boolean.TRUE.equals(order.get("is_expired")));
        push.put("ticket_number", text(order.get("ticket_number")));
        return gson.toJson(push);
    }

    private static String text(Object value) {
        return value instanceof Number ? String.valueOf(((Number) value).intValue()) : String.valueOf(value);
    }

    private static boolean same(Map<String, Object> order, Map<String, String> params, String key) {
        return order.get(key) != null && text(order.get(key)).equals(params.get(key));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        if ("POST".equals(exchange.getRequestMethod())) {
            params = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
        } else {
            for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), "UTF-8")) {
                params.put(pair.getName(), pair.getValue());
            }
        }
        int status = 200;
        Object data = null;
        byte[] body;
        synchronized (this) {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/v1/pub/register":
                    status = 400;
                    for (Map<String, Object> order : orders) {
                        if (same(order, params, "ticket_number") && same(order, params, "secret")
                                && same(order, params, params.containsKey("terminal_id") ? "terminal_id" : "queue_id")) {
                            status = register(order, params.get("uuid"));
                            data = status == 200 ? order : null;
                        }
                    }
                    break;
                case "/api/v1/pub/tickets":
                    List<Map<String, Object>> tickets = new ArrayList<>();
                    List<String> ids = Arrays.asList(params.get("ticket_id").split(","));
                    for (Map<String, Object> order : orders) {
                        if (same(order, params, "uuid") && ids.contains(text(order.get("id")))) tickets.add(order);
                    }
                    data = tickets;
                    break;
                case "/api/v1/pub/acknowledge":
                    for (Map<String, Object> order : orders) {
                        if (same(order, params, "uuid") && text(order.get("id")).equals(params.get("ticket_id"))) {
                            order.put("state", params.get("state"));
                        }
                    }
                    break;
                case "/api/v1/pub/feedback":
                    feedback.add(params);
                    break;
                default:
                    status = 404;
            }
            body = gson.toJson(Collections.singletonMap("data", data)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An order registers once, to one device; an expired one no more. */
    private int register(Map<String, Object> order, String uuid) {
        if (Boolean.TRUE.equals(order.get("is_expired"))
                || (order.containsKey("uuid") && !order.get("uuid").equals(uuid))) {
            return 410;
        }
        if (!order.containsKey("uuid")) {
            order.put("uuid", uuid);
            order.put("id", nextId++);
            order.put("state", "waiting");
            order.put("created", new Date());
        }
        return 200;
    }
}
