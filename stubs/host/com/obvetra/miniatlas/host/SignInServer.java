// Stand-in for the sign-in servers on http://127.0.0.1:18081 (JDK HttpServer): the online password check
// (password_auth_url), the Moodle login (MOODLE_URL/LOGIN_MOODLE_PATH), the OpenID authorize page, token and
// user-info endpoints (OPEN_ID_URL, OPEN_ID_URL_2, OPEN_ID_URL_3). Users and passwords are checked against the
// list given to it. (The UCB session key and portal are fixed addresses in the app, not settings, so not served.)
package com.obvetra.miniatlas.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the password check, Moodle login and OpenID steps from the given user map and in-memory
 * codes and tokens; tokens stay valid while the server runs despite the reply's expires_in of
 * 3600, unlike OAuth 2 servers, which let them lapse.
 */
public class SignInServer implements AutoCloseable {
    public static final int PORT = 18081;
    public static final String MOODLE_OK = "LOGIN_OK";
    public static final String CLIENT_ID = "miniatlas";

    private final Map<String, String> users;
    private final String clientKey;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** {@code users}: user (or e-mail) to password; {@code clientKey}: the app's password_secret_key. */
    public SignInServer(Map<String, String> users, String clientKey) {
        this.users = users;
        this.clientKey = clientKey;
    }

    public SignInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // Posted form: 1 signed in, 2 wrong client key, 3 wrong user or password (first word of the answer)
        server.createContext("/auth/validate", ex -> {
            Map<String, String> q = params(body(ex));
            send(ex, 200, !clientKey.equals(q.get("key")) ? "2" : valid(q.get("user"), q.get("password")) ? "1" : "3");
        });
        server.createContext("/moodle/login/app_login.php", ex -> {
            Map<String, String> f = params(body(ex));
            send(ex, 200, valid(f.get("username"), f.get("password")) ? MOODLE_OK : "LOGIN_ERROR");
        });
        // GET shows the sign-in form; a valid POST redirects to redirect_uri?code=...
        server.createContext("/openid/authorize", ex -> {
            // Only redirect_uri is read and state is never returned, whereas an OpenID authorize
            // request must carry client_id, response_type and scope and gets its state back with
            // the code.
            Map<String, String> f = params("POST".equals(ex.getRequestMethod()) ? body(ex) : ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()) && valid(f.get("username"), f.get("password"))) {
                String code = UUID.randomUUID().toString();
                codes.put(code, f.get("username"));
                ex.getResponseHeaders().add("Location", f.get("redirect_uri") + "?code=" + code);
                send(ex, 302, "");
                return;
            }
            send(ex, 200, "<html><body>" + ("POST".equals(ex.getRequestMethod()) ? "<p>Wrong user or password</p>" : "")
                    + "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + f.get("redirect_uri") + "\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        });
        // Parameters come from the query string for any method, where OAuth 2 sends them as a POST
        // form body, and the reply lacks the id_token that OpenID Connect includes.
        server.createContext("/openid/token", ex -> {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String user = codes.remove(String.valueOf(q.get("code")));
            if (user == null || !CLIENT_ID.equals(q.get("client_id")) || !"authorization_code".equals(q.get("grant_type"))) {
                send(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        });
        server.createContext("/openid/userinfo", ex -> {
            String user = tokens.get(String.valueOf(params(ex.getRequestURI().getRawQuery()).get("access_token")));
            // The reply has no sub claim, which OpenID Connect requires in user info.
            send(ex, user == null ? 401 : 200, user == null ? "{\"error\":\"invalid_token\"}" : "{\"email\":\"" + user + "\"}");
        });
        server.start();
        return this;
    }

    /** What the user does on the OpenID page: posts the form to {@code loginUrl}; returns the redirect (or null). */
    public static String authorize(String loginUrl, String user, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(loginUrl).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        String redirect = params(URI.create(loginUrl).getRawQuery()).get("redirect_uri");
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
    }

    private boolean valid(String user, String password) {
        return user != null && password != null && password.equals(users.get(user));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", (text.startsWith("{") ? "application/json" : text.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
