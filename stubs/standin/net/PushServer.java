package standin.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push notification server's app API (regist_push_key, regist_opening_result).
 * Requests must carry the Basic account the server was made with, else 401. A registration keeps
 * the token and the permission flag it was sent; an open report is kept with its times when its
 * message id is one the server sent, and refused (result 100000000) otherwise. Replies are
 * indented JSON, one member a line.
 */
public class PushServer implements HttpHandler {

    /** Permission flag by registered token. */
    public final Map<String, String> permissions = new ConcurrentHashMap<>();
    /** Open report by message id. */
    public final Map<String, JSONObject> openings = new ConcurrentHashMap<>();
    private final Set<String> sent = ConcurrentHashMap.newKeySet();
    private final String authorization;

    public PushServer(String id, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Records that a message with this id went out to the devices. */
    public void send(String messageId) {
        sent.add(messageId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int status = 401;
        if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            try {
                body = answer(exchange.getRequestURI().getPath(),
                        new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                        .toString(2).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        String token = request.optString("registration_id");
        String messageId = request.optString("xAPL_msg_id");
        JSONObject reply = new JSONObject().put("result", "000000000");
        if (path.endsWith("/regist_push_key") && !token.isEmpty()) {
            permissions.put(token, request.optString("permission_flag"));
            return reply.put("registration_id", token).put("permission_flag", permissions.get(token));
        } else if (path.endsWith("/regist_opening_result") && sent.contains(messageId)) {
            openings.put(messageId, request);
            return reply;
        }
        return reply.put("result", "100000000");
    }
}
