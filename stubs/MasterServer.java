// Stand-in for the game's master server and address resolver (neither can be had here). It answers
// the address request (/ip) with the caller's address and prints each session report (/session)
// that a server sends: the command and every value. Run: java stubs/MasterServer.java [port]
// (62580 by default, the port that application.properties names).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class MasterServer {
	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 62580;
		final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/ip", exchange -> answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
		server.createContext("/session", exchange -> {
			final StringBuilder report = new StringBuilder("session report:");
			final String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				final String[] nameAndValue = pair.split("=", 2);
				report.append(' ').append(nameAndValue[0]).append('=')
						.append(URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
			}
			System.out.println(report);
			answer(exchange, "OK");
		});
		server.start();
		System.out.println("master server stand-in on port " + port);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
