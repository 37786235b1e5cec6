/*
 * Stand-in for the seata monitor, a server of the framework's maker that cannot be had here. It
 * listens on 127.0.0.1 at the port given, answers each notice that DWSeataNoticeHandler posts
 * with 200 and prints it. Run: java stubs/monitor/DWSeataMonitorStub.java 18091
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DWSeataMonitorStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String notice = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("notice " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + notice);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("seata monitor stand-in listening on 127.0.0.1:" + args[0]);
    }
}
