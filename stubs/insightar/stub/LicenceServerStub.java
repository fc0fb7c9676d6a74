/*
 * Stand-in for InsightAR's licence (auth) server, which can't be had here: a loopback HTTP server on
 * a free port that reads each sdkLogin request's JSON body and always refuses it, answering in the
 * form AuthenticTask reads (respbase.code) with a code other than "000000".
 */
package insightar.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServerStub implements AutoCloseable {
    public static final String REFUSED = "100002";

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ar/user/sdkLogin.do", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("{\"respbase\":{\"code\":\"" + REFUSED + "\",\"msg\":\"app key refused\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The login address, for the insightar.auth.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ar/user/sdkLogin.do";
    }

    /** The JSON body of each request received so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
