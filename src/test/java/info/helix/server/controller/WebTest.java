/*
 * Drives the REST API of one shared TestServer over HTTP with a client that keeps cookies. It
 * covers login and logout under CSRF protection, state read live from the beans, and settings that
 * change the beans and are written to the data directory. It also checks STOMP pushes, the
 * shutdown guard, the API docs and the scene catalogue. All tests share the server and its cookie
 * store, so each test that needs a session logs in itself.
 */
package info.helix.server.controller;

import Messages.WindMessage;

import info.helix.server.TestServer;
import info.helix.server.dto.Scene;
import info.helix.server.dto.ServerInformation;

import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static info.helix.server.TestServer.awaitPush;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The web API of the started server over HTTP, with the session and XSRF-TOKEN cookies. */
class WebTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() {
		// The data directory is a subfolder that does not exist yet, so the settings test also
		// shows that it gets created.
		server = new TestServer("-l", "-spw", "secret", "-ncp", "--dataDir", dir.resolve("new/data").toString());
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Returns only the status code, for calls whose body is not checked.
	 */
	int status(String method, String path, String json) throws Exception {
		return server.call(method, path, json).statusCode();
	}

	@Test
	void onlyTheBackendPasswordOpensASessionUntilLogout() throws Exception {
		assertEquals(403, status("POST", "/user/check", null), "not logged in");
		// A wrong backend password is answered with 400, not 403, and opens no session.
		assertEquals(400, server.login("wrong").statusCode());
		assertEquals(403, status("POST", "/user/check", null), "not logged in");
		// This call needs no session, and its body is the helix username with the backend password
		// as JSON.
		assertEquals("{\"username\":\"helix\",\"password\":\"secret\"}", server.call("GET", "/user/checkAnonymous", null).body());
		assertEquals(200, server.login("secret").statusCode());
		assertEquals("OK", server.call("POST", "/user/check", null).body());

		final List<HttpCookie> cookies = server.cookies.getCookieStore().getCookies();
		final HttpCookie token = cookies.stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().orElseThrow();
		// With the XSRF-TOKEN cookie gone, call sends no X-XSRF-TOKEN header. The next POST is
		// then refused with 403 even though the session is still open.
		server.cookies.getCookieStore().remove(null, token);
		assertEquals(403, status("POST", "/user/check", null), "a changing request without the CSRF header");
		// A GET hands out the token cookie again, so the logout POST below carries the header.
		server.call("GET", "/state/player", null);
		assertEquals(200, status("POST", "/logout", null));
		// The logout renews the token too, so a further GET is needed. The 403s that follow
		// therefore come from the missing session, not from a missing header.
		server.call("GET", "/state/player", null);
		assertEquals(403, status("POST", "/user/check", null), "logged out");
		assertEquals(403, status("POST", "/server/wind", "{}"), "a protected endpoint without login");
	}

	@Test
	void theStateAnswersTheLiveValues() throws Exception {
		assertEquals("[]", server.call("GET", "/state/player", null).body());
		// Values set directly on the beans show up in the next GET, so the state endpoints read
		// the live values.
		server.bean(ServerInformation.class).setSession("Live session");
		assertTrue(server.call("GET", "/state/server/information", null).body().contains("\"session\":\"Live session\""));
		// The first constructor argument is the continuous velocity, which comes back serialised
		// as 3.0.
		server.bean(Scene.class).setWindMessage(new WindMessage(3, 0, 0, 0, 0, 40));
		assertTrue(server.call("GET", "/state/server/wind", null).body().contains("\"continuousVelocity\":3.0"));
	}

	@Test
	void settingsChangeTheLiveValuesAndComeBackAtTheNextStart() throws Exception {
		server.login("secret");
		assertEquals(200, status("POST", "/server/information",
				"{\"session\":\"Evening\",\"publishPort\":7000,\"domain\":\"\",\"fixScene\":true}"));
		// brightness in the request becomes the wind message's lightness: the 60 sent here comes
		// back from getLightness.
		assertEquals(200, status("POST", "/server/wind", "{\"continuousVelocity\":4,\"turbulentVelocityAmplitude\":2,\"brightness\":60}"));
		// This sets the session password, which live.getPassword shows, not the backend password.
		assertEquals(200, status("POST", "/server/password", "{\"username\":\"helix\",\"password\":\"flyers\"}"));
		final ServerInformation live = server.bean(ServerInformation.class);
		assertEquals(7000, live.getPublishPort());
		assertEquals("flyers", live.getPassword());
		assertEquals(60, server.bean(Scene.class).getWindMessage().getLightness());
		// Each setting writes its own JSON file into the data directory.
		for (String file : List.of("serverInformation.json", "password.json", "wind.json")) {
			assertTrue(Files.exists(dir.resolve("new/data").resolve(file)), file);
		}

		// A second server started on the same data directory, without those options, reads the
		// files back. try-with-resources closes it even when an assertion fails.
		try (TestServer next = new TestServer("-l", "--dataDir", dir.resolve("new/data").toString())) {
			final ServerInformation information = next.bean(ServerInformation.class);
			assertEquals("Evening", information.getSession());
			assertEquals(7000, information.getPublishPort());
			assertTrue(information.isFixScene());
			assertEquals("flyers", information.getPassword());
			final WindMessage wind = next.bean(Scene.class).getWindMessage();
			// The continuousVelocity 4 and turbulentVelocityAmplitude 2 sent above come back
			// unchanged.
			assertEquals(4, wind.getContinuousVelocity());
			assertEquals(2, wind.getTurbulentVelocityAmplitude());
			assertEquals(60, wind.getLightness());
		}
	}

	@Test
	void liveUpdatesGoOutOverStompAndSockJs() throws Exception {
		// The subscription is made first; subscribe waits 500 ms after subscribing before it
		// returns.
		final BlockingQueue<String> banned = server.subscribe("/banned");
		server.login("secret");
		// The body is the bare address. Lifting a ban on an address that is not banned still
		// answers 200 and pushes the unchanged, empty list.
		assertEquals(200, status("DELETE", "/filter/blocked", "10.0.0.1"));
		awaitPush(banned, "[]");
		// /ws/info is the SockJS info endpoint; websocket true means the endpoint also offers the
		// WebSocket transport.
		assertTrue(server.call("GET", "/ws/info", null).body().contains("\"websocket\":true"));
	}

	@Test
	void remoteShutdownIsNotAllowedWithoutItsOption() throws Exception {
		server.login("secret");
		// Without --enableRemoteShutdown the endpoint answers Not allowed with status 400 and
		// keeps serving, so the second call gets the same answer.
		assertEquals("Not allowed", server.call("POST", "/server/shutdown", null).body());
		assertEquals(400, status("POST", "/server/shutdown", null));
	}

	@Test
	void theApiDocsDescribeEveryEndpoint() throws Exception {
		// A whole URL is passed, so call uses it as it is instead of adding the API root.
		final String docs = server.call("GET", server.web + "/v3/api-docs", null).body();
		for (String path : List.of("user/authenticate", "user/check", "user/checkAnonymous", "state/player",
				"state/server/information", "state/server/wind", "state/scenes", "state/networkdevices", "server/information",
				"server/wind", "server/password", "server/shutdown", "filter/blocked", "state/availableflights",
				"flights/play", "flights/stop", "state/flights", "flights/record", "flights/record/save")) {
			// Each path is matched in quotes with its full prefix, so a path that merely contains
			// another one does not count.
			assertTrue(docs.contains("\"/heli-x-server/v1/" + path + "\""), path);
		}
		assertEquals(200, status("GET", server.web + "/swagger-ui/index.html", null));
	}

	@Test
	void theSceneCatalogueAndTheNetworkDevicesAreHandedOn() throws Exception {
		assertTrue(server.call("GET", "/state/scenes", null).body().contains("\"SkyBox/MVA-Almere/MVA-Almere\""));
		// Only the JSON array shape is checked, because the network devices differ from machine to
		// machine.
		assertTrue(server.call("GET", "/state/networkdevices", null).body().startsWith("["));
	}
}
