/*
 * Checks a hosting account by one authenticated GET: builds the endpoint from the configured URL,
 * sends the token, and turns the HTTP status and the login found in the body into a
 * ConnectionResult. createConnection reports any failure through the given reporter before
 * returning it, so callers get both the result and a shown error.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to a hosting server: GET &lt;url&gt;/api/user with the token, which answers with the
 * token's login as JSON ({"login": "..."}).
 */
final class HttpConnectionFactory implements ConnectionFactory {
    /**
     * Finds the first "login" string pair anywhere in the body, nested or not; the value is taken
     * as written, up to the next quote.
     */
    private static final Pattern LOGIN = Pattern.compile("\"login\"\\s*:\\s*\"([^\"]*)\"");
    private final HostingConfiguration configuration;
    private final ConnectionSettings settings;

    HttpConnectionFactory(HostingConfiguration configuration, ConnectionSettings settings) {
        this.configuration = configuration;
        this.settings = settings;
    }

    /**
     * Never asks the user anything, so interactive makes no difference.
     */
    @Override
    public ConnectionResult createConnection(boolean interactive, ErrorReporter errorReporter) {
        ConnectionResult result = connect();
        if (!result.isSuccess()) {
            errorReporter.showError("Connectivity check", "Could not connect to " + configuration.getUrl() + ".", result.getText());
        }
        return result;
    }

    private ConnectionResult connect() {
        String url = configuration.getUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/api/user").openConnection();
            connection.setConnectTimeout(settings.getConnectTimeout());
            connection.setReadTimeout(settings.getReadTimeout());
            connection.setRequestProperty("Authorization", "token " + configuration.getToken());
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status but 200 fails, e.g. The server answered 401 Unauthorized.
                    return ConnectionResult.failure("The server answered " + code + " " + Strings.nullToEmpty(connection.getResponseMessage()) + ".");
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher matcher = LOGIN.matcher(body);
                return matcher.find() ? ConnectionResult.success(matcher.group(1)) : ConnectionResult.failure("The server's answer names no login.");
            } finally {
                // Disconnect runs on every exit from the request, including the early failure
                // return.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs all arrive as IOException and
            // become failures, with the exception's class and message as text.
            return ConnectionResult.failure(e.toString());
        }
    }
}
