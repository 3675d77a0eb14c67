// Stand-in for the CRM's PHP backend, which can't be had here; for tests and the start example only.
// A small HTTP server on 127.0.0.1 (port chosen at start) that keeps statuses, clients and saved call
// actions in memory, seeded from a data file (stubs/backend/crm-data.json), and answers the four
// endpoints the app calls from that store.
package crmbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmBackendStub {

    private interface Endpoint {
        String answer(HttpExchange exchange) throws Exception;
    }

    private final HttpServer server;
    private final JSONArray statuses;
    private final JSONArray clients;
    private final List<JSONObject> actions = new ArrayList<>();

    public CrmBackendStub(Path dataFile) throws Exception {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        statuses = data.getJSONArray("statuses");
        clients = data.getJSONArray("clients");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/search_by_phone.php", exchange -> searchByPhone(body(exchange).getString("phone")));
        route("/statues.php", exchange -> statuses.toString());
        route("/save_call_action.php", exchange -> saveCallAction(body(exchange)));
        route("/widget_stats.php", exchange -> widgetStats(exchange.getRequestURI().getQuery()));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<JSONObject> savedActions() {
        return new ArrayList<>(actions);
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int code = 200;
            String reply;
            try {
                synchronized (this) {
                    reply = endpoint.answer(exchange);
                }
            } catch (Exception e) {
                code = 500;
                reply = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject client(String key, String value) throws Exception {
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString(key).equals(value)) return clients.getJSONObject(i);
        }
        return null;
    }

    private String searchByPhone(String phone) throws Exception {
        JSONObject client = client("phone", phone);
        return new JSONObject().put("data", client != null ? client : JSONObject.NULL).toString();
    }

    private String saveCallAction(JSONObject action) throws Exception {
        JSONObject client = client("id", action.getString("client_id"));
        if (client == null) return new JSONObject().put("success", false).toString();
        client.put("last_action_note", action.getString("comment"));
        client.put("statues_id", action.getString("status_id"));
        actions.add(action.put("date", LocalDate.now().toString()));
        return new JSONObject().put("success", true).toString();
    }

    private String widgetStats(String query) throws Exception {
        boolean today = !"mode=all".equals(query);
        Set<String> calledToday = new HashSet<>();
        for (JSONObject action : actions) {
            if (action.getString("date").equals(LocalDate.now().toString())) calledToday.add(action.getString("client_id"));
        }
        int total = 0;
        JSONArray counts = new JSONArray();
        for (int s = 0; s < statuses.length(); s++) {
            int count = 0;
            for (int c = 0; c < clients.length(); c++) {
                JSONObject client = clients.getJSONObject(c);
                if (client.getString("statues_id").equals(statuses.getJSONObject(s).getString("id"))
                        && (!today || calledToday.contains(client.getString("id")))) count++;
            }
            if (count > 0) counts.put(new JSONObject().put("statues", statuses.getJSONObject(s).getString("statues")).put("count", count));
            total += count;
        }
        return new JSONObject().put("total", total).put("statuses", counts).toString();
    }
}
