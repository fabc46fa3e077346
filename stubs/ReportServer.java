// Stand-in for the report server behind cqr's default URL, which can't be reached here.
// Run: java stubs/ReportServer.java <port> <folder>. A POST to /api/phpcs-reports is stored as
// the next numbered .json file in the folder and answered 200; another path gives 404, another
// method 405.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            if (!exchange.getRequestURI().getPath().equals("/api/phpcs-reports")) {
                status = 404;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else {
                Path file;
                try (var files = Files.list(folder)) {
                    file = folder.resolve((files.count() + 1) + ".json");
                }
                Files.write(file, exchange.getRequestBody().readAllBytes());
                System.out.println("Stored " + file);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + args[0] + "/api/phpcs-reports");
    }
}
