/*
 * A small JDK HttpServer on a free local port plays two outside services. It records the decoded
 * query of each session report in a queue and answers address requests on /ip with an address the
 * test can set. The shared TestServer starts without -l, with update.url and ipResolver.urls
 * pointing at this listener. The tests can then check when reports go out, what they carry, and
 * how the advertised address follows the resolver's answer.
 */
package info.helix.server.helper;

import Messages.YourIpMessage;

import com.captiveimagination.jgn.MessageClient;
import com.sun.net.httpserver.HttpServer;

import info.helix.server.TestServer;
import info.helix.server.dto.ServerInformation;
import info.helix.server.jgn.JgnServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static info.helix.server.TestServer.await;
import static info.helix.server.TestServer.awaitPush;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The session reports and the address request of a server that isn't local, received by a listener here. */
class RemoteServicesTest {
	static HttpServer listener;
	/**
	 * The listener's thread fills this queue and awaitPush reads it in the test thread, hence a
	 * blocking queue.
	 */
	static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	/**
	 * The field is volatile because the test thread changes it while the listener's thread reads
	 * it for each /ip answer.
	 */
	static volatile String externalAddress = "192.0.2.44";
	static TestServer server;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 picks a free port, and a backlog of 0 means the system default.
		listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		listener.createContext("/", exchange -> {
			// Any path other than /ip is a session report.
			final boolean addressRequest = exchange.getRequestURI().getPath().equals("/ip");
			final String answer = addressRequest ? externalAddress : "OK";
			if (!addressRequest) {
				// The raw query is decoded, so the tests match plain text such as session=Noon.
				reports.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			}
			// The length given is the string's length, which equals its byte count because these
			// answers are ASCII.
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes());
			exchange.close();
		});
		listener.start();
		final String root = "http://localhost:" + listener.getAddress().getPort();
		// Placed ahead of application.properties, these URLs have their placeholders filled by the
		// server in order. The order is command, address, port, scenario, session, players,
		// password, names and version, as the reports below show.
		server = new TestServer(new String[] {"update.url=" + root + "/session?command=%s&address=%s&port=%d&scenario=%s"
				+ "&session=%s&players=%d&password=%s&names=%s&version=%d", "ipResolver.urls=" + root + "/ip?version=%s"},
				"-n", "Noon", "-spw", "secret");
	}

	@AfterAll
	static void stop() {
		server.close();
		listener.stop(0);
	}

	@Test
	void theSessionIsReportedAtStartOnChangesAndDeletedAtTheEnd() throws Exception {
		// The first update report comes at start. It carries the resolver's answer as the address,
		// the game port, 0 players, an empty password and no names.
		final String atStart = awaitPush(reports, "command=update");
		assertTrue(atStart.contains("address=192.0.2.44&port=" + server.port + "&scenario=MVA-Almere&session=Noon&players=0"
				+ "&password=&names=&version=1"), atStart);
		final MessageClient client = server.join("Ann", "");
		// A joining player triggers another update report, now with players=1.
		awaitPush(reports, "command=update&address=192.0.2.44&port=" + server.port + "&scenario=MVA-Almere&session=Noon&players=1");
		server.login("secret");
		// Changing the session and publish port first deletes the old entry under the old name and
		// port, then reports the new one under 7000 instead of the game port. awaitPush drops what
		// it skips, so the reverse order would fail here.
		server.call("POST", "/server/information", "{\"session\":\"Dusk\",\"publishPort\":7000,\"domain\":\"\"}");
		awaitPush(reports, "command=delete&address=192.0.2.44&port=" + server.port + "&scenario=MVA-Almere&session=Noon");
		awaitPush(reports, "command=update&address=192.0.2.44&port=7000&scenario=MVA-Almere&session=Dusk");
		client.close();
		// Stopping the game server reports a delete for the current entry.
		server.bean(JgnServer.class).stop();
		awaitPush(reports, "command=delete&address=192.0.2.44&port=7000&scenario=MVA-Almere&session=Dusk");
	}

	@Test
	void theAdvertisedAddressIsTheResolversAnswerRefreshedUnlessADomainIsSet() throws Exception {
		assertTrue(server.call("GET", "/state/server/information", null).body().contains("\"serverAddress\":\"192.0.2.44\""));
		final JgnServer jgnServer = server.bean(JgnServer.class);
		final ServerInformation information = server.bean(ServerInformation.class);
		externalAddress = "192.0.2.45";
		ReflectionTestUtils.invokeMethod(jgnServer, "updateExternalIP");
		assertEquals("192.0.2.45", information.getServerAddress().getHostAddress());
		information.setDomain("heli.example");
		externalAddress = "192.0.2.46";
		ReflectionTestUtils.invokeMethod(jgnServer, "updateExternalIP");
		assertEquals("192.0.2.45", information.getServerAddress().getHostAddress());
		// Clearing the domain and refreshing with the first answer restores the state that the
		// other test expects, since the server is shared.
		information.setDomain("");
		externalAddress = "192.0.2.44";
		ReflectionTestUtils.invokeMethod(jgnServer, "updateExternalIP");

		// an answer that names no host fails the start's lookup, but the server is kept and serves
		externalAddress = "no-such-host.invalid";
		// restart runs while the resolver answers a name that cannot be looked up.
		ReflectionTestUtils.invokeMethod(jgnServer, "restart");
		externalAddress = "192.0.2.44";
		// A new client still gets its YourIpMessage, so the restarted server accepts connections.
		await(server.connect(), YourIpMessage.class);
	}
}
