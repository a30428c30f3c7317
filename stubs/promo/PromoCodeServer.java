/*
 * Stand-in for the maker's promo-code server, which can't be had. It serves /promo_codes.php on
 * this machine's loopback and, as a licence server stand-in, refuses every code: its <result>
 * is 0. The app's URL names the maker's host; tests point it here with the JVM's http.proxyHost
 * and http.proxyPort.
 */
package promo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PromoCodeServer {

    private final HttpServer m_server;

    public PromoCodeServer() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/promo_codes.php", exchange -> {
            byte[] body = "<?xml version=\"1.0\"?><response><result>0</result></response>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }
}
