// Stand-in for the school's news server (www.school-news.example/api/rows.php), which can't be had here.
// Run: java stubs/NewsServer.java PORT FILE. FILE holds the news rows, one a line: school id, a tab, the subject.
// Each POST counts the rows of the posted schoolid, read anew from FILE, and answers with the newest subject.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class NewsServer {

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/rows.php", exchange -> {
			String school = "";
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if (pair.startsWith("schoolid="))
					school = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
			int rows = 0;
			String subject = "";
			for (String line : Files.readAllLines(file)) {
				String[] row = line.split("\t", 2);
				if (row.length == 2 && row[0].equals(school)) {
					rows++;
					subject = row[1];
				}
			}
			String json = rows == 0 ? "{\"success\":0,\"message\":\"no news rows for this school\"}"
					: "{\"success\":1,\"message\":\"" + rows + " news rows\",\"rows\":" + rows
							+ ",\"subject1\":\"" + subject.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
