/*
 * Starts one server in this JVM with nearly every command-line option set, then checks through the
 * Spring beans that each option reached ServerInformation or the scene's wind. It also connects
 * game clients to the started game port. All tests share the server: it is started once before
 * them and closed after them, and its data and resources live in a class-wide temporary directory.
 */
package info.helix.server;

import Messages.WindMessage;
import Messages.YourIpMessage;

import com.captiveimagination.jgn.MessageClient;

import info.helix.server.dto.Scene;
import info.helix.server.dto.ServerInformation;
import info.helix.server.service.BannedService;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every option of the command line set, and a client connecting to the started server. */
class StartTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() {
		// The short options map to the fields asserted below: -pp is the publish port, -pw the
		// session password, -d the domain and -w the wind. TestServer adds -p itself.
		server = new TestServer("-l", "-n", "Evening session", "-s", "Scene3D/Hangar", "-t", "Scene3D", "-pp", "1234",
				"-pw", "letmein", "-f", "-d", "heli.example", "--cyleSleepTime", "7", "--disableBanService",
				"--enableRemoteShutdown", "--dataDir", dir.resolve("data").toString(), "--resources", dir.toString(),
				"-w", "36:180:1:1:2:50", "-spw", "secret", "-ncp");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void theOptionsSetTheSession() {
		final ServerInformation information = server.bean(ServerInformation.class);
		assertEquals("Evening session", information.getSession());
		assertEquals("Scene3D/Hangar", information.getScenario());
		assertEquals("Scene3D", information.getType());
		// The game port is the one TestServer picked with freePort and passed as -p.
		assertEquals(server.port, information.getPort());
		assertEquals(1234, information.getPublishPort());
		assertEquals("letmein", information.getPassword());
		assertTrue(information.isLocal() && information.isFixScene() && information.isDisableBanService()
				&& information.isEnableShutdownController());
		assertEquals("heli.example", information.getDomain());
		assertEquals(7, information.getCycleSleepTime());
		// The backend password is held as a BCrypt hash, so it is checked with checkpw instead of
		// being compared.
		assertTrue(BCrypt.checkpw("secret", information.getServerPassword()));
		assertEquals("secret", information.getClientPW());
		final WindMessage wind = server.bean(Scene.class).getWindMessage();
		// The first two wind fields arrive converted, not as written. 36 becomes 10, which is 36
		// divided by 3.6. 180 becomes about 3.1416, which is 180 times π/180, within the 1e-4
		// tolerance of 3.1415.
		assertEquals(10, wind.getContinuousVelocity(), 1e-5);
		assertEquals(3.1415, wind.getContinuousDirection(), 1e-4);
		// The last three fields pass through unchanged: 1, 2 and 50 become the two time constants
		// and the lightness.
		assertEquals(1, wind.getTimeConstantAmplitude());
		assertEquals(2, wind.getTimeConstantAngular());
		assertEquals(50, wind.getLightness());
	}

	@Test
	void aConnectingClientGetsItsAddress() throws Exception {
		final MessageClient client = server.connect();
		final YourIpMessage yourIp = TestServer.await(client, YourIpMessage.class);
		// The address is read from the message's text form and compared with this machine's
		// address.
		assertTrue(yourIp.toString().contains("ipName=" + InetAddress.getLocalHost().getHostAddress()), yourIp.toString());
		// In PlayersTest a port of -999 marks the master client.
		assertFalse(yourIp.toString().contains("port=-999"), "with a fixed scene nobody is master");
		client.close();
	}

	@Test
	void withoutTheBanServiceNothingIsBannedAndTheCheckRuns() throws Exception {
		// Bytes that are not a game message, sent over a raw socket, are the protocol breach that
		// gets an address banned in PlayersTest. The 500 ms pause lets the server read them before
		// the socket closes.
		try (Socket socket = new Socket(InetAddress.getLocalHost(), server.port)) {
			socket.getOutputStream().write("garbage".getBytes());
			Thread.sleep(500);
		}
		// checkBannedChanges is private, so it is invoked through reflection to run it now; with
		// the ban service disabled it must not fail.
		ReflectionTestUtils.invokeMethod(server.bean(BannedService.class), "checkBannedChanges");
		assertEquals(200, server.login("secret").statusCode());
		// Because of --disableBanService the breach above left the blocked list empty.
		assertEquals("[]", server.call("GET", "/filter/blocked", null).body());
		// The same address can still connect after the breach.
		final MessageClient client = server.connect();
		TestServer.await(client, YourIpMessage.class);
		client.close();
	}
}
