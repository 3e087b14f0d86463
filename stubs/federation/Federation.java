package federation;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Stand-in for the federation, a sign-in server that can't be had here: in memory, on localhost, signatures not checked. */
public class Federation extends WebSocketServer {
    private final HttpServer http;
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> signedIn = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public Federation(int port) throws IOException {
        super(new InetSocketAddress("localhost", 0));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Federation federation = new Federation(Integer.parseInt(args[0]));
        federation.start();
        System.out.println("Federation stand-in at " + federation.url());
    }

    public URL url() throws IOException {
        return new URL("http://localhost:" + http.getAddress().getPort());
    }

    @Override
    public void onStart() {
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String answer = answer(path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body = (answer == null ? "unknown token or user" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String[] path, String query, String authorization) {
        if (path[1].equals("api")) return api(path[2], path[3]);
        if (!path[2].equals("token")) return signIn(path[2], param(query, "user"));
        if (path[3].equals("request")) return tokenOf(requestTokens, "");
        String user = signedIn.remove(param(authorization, "oauth_token") + param(authorization, "oauth_verifier"));
        return user == null ? null : tokenOf(accessTokens, user);
    }

    private String tokenOf(Map<String, String> tokens, String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID();
    }

    private String signIn(String requestToken, String user) {
        if (user == null || requestTokens.remove(requestToken) == null) return null;
        String verifier = UUID.randomUUID().toString();
        signedIn.put(requestToken + verifier, user);
        if (users.add(user)) push("userAdded", user);
        return "oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
    }

    private String api(String operation, String token) {
        String user = accessTokens.get(token);
        if (operation.equals("valid")) return String.valueOf(user != null);
        if (user == null) return null;
        if (operation.equals("info")) return "{\"pushServerUri\":\"ws://localhost:" + getPort() + "\"}";
        if (operation.equals("me")) return userInfo(user);
        if (!operation.matches("logout|invalidate")) return null;
        accessTokens.remove(token);
        if (operation.equals("logout")) push("userLoggedOut", user);
        return "";
    }

    private void push(String name, String user) {
        broadcast("{\"name\":\"" + name + "\",\"parameters\":{\"userInfo\":" + userInfo(user) + "}}");
    }

    private static String userInfo(String user) {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("username", user);
        return userInfo.toString();
    }

    private static String param(String text, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"?([^&\",]+)").matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) { }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) { }

    @Override
    public void onMessage(WebSocket connection, String message) { }

    @Override
    public void onError(WebSocket connection, Exception e) { }
}
