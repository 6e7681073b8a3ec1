// Stand-in for the vendor's server (contract in DESIGN.md), on this machine:
// serves the pages of a folder, checks logins against users.txt beside that folder and accepts device registrations.
// Run: java stubs/VendorServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers requests on localhost at the port given first: a path under /clients/clienta/ returns
 * the file of the same name in the folder, or 404; /login compares the query's password with the
 * one stored for its username and answers 200 either way, showing the outcome only in its HTML;
 * /api/registerDevice prints the decoded form and answers OK.
 */
public class VendorServer
{
    public static void main(String[] args) throws IOException
    {
        Path folder = Path.of(args[1]);
        Map<String, String> users = new HashMap<>(); // username -> MD5 of the password
        for (String line : Files.readAllLines(folder.resolveSibling("users.txt")))
        {
            String[] user = line.trim().split("\\s+");
            if (user.length == 2) users.put(user[0], user[1]);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/clients/clienta/", exchange ->
        {
            System.out.println("Page " + exchange.getRequestURI().getPath());
            Path page = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(page)) answer(exchange, 200, Files.readString(page));
            else answer(exchange, 404, "Not found");
        });
        server.createContext("/api/registerDevice", exchange ->
        {
            Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("Registered device " + form);
            answer(exchange, 200, "OK");
        });
        server.createContext("/login", exchange ->
        {
            Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
            String password = users.get(query.get("username"));
            boolean accepted = password != null && password.equals(query.get("password"));
            System.out.println((accepted ? "Login accepted " : "Login refused ") + query);
            answer(exchange, 200, accepted ? "<p>Welcome</p>"
                    : "<p class=\"errortext\"><b>Incorrect username or password</b></p>");
        });
        server.start();
        System.out.println("Vendor stand-in on http://localhost:" + args[0] + " serving " + folder);
    }

    private static Map<String, String> fields(String text)
    {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&"))
        {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
