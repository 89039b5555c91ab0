/*
 * Runs Server.main as a separate JVM, in a fresh temporary directory, and checks how it behaves as
 * a whole program: what the help prints and its exit code, opening the browser followed by login
 * and remote shutdown, and failing on an unknown type. start builds the child's command line and
 * finish waits for the child to end and reads its log. Both work on the same per-test dir, which
 * also holds the fake opener script used by the GUI test.
 */
package info.helix.server;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The program started as its own process, as an admin starts it. */
class ProcessTest {
	/**
	 * JUnit creates a new directory for each test. It becomes the child's working directory and
	 * holds out.log.
	 */
	@TempDir
	Path dir;

	/** Starts Server.main in a new JVM in dir; its output goes to dir/out.log. */
	Process start(List<String> jvmOptions, String... args) throws IOException {
		return start(new ProcessBuilder(), jvmOptions, args);
	}

	Process start(ProcessBuilder builder, List<String> jvmOptions, String... args) throws IOException {
		// The child uses the java executable of the running JVM, or java on the PATH when that
		// path is unknown, and the same class path, so it sees the compiled program.
		final List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path")));
		// JVM options such as -Dserver.port have to come before the main class name; after it they
		// would reach main as program arguments.
		command.addAll(jvmOptions);
		command.add(Server.class.getName());
		command.addAll(List.of(args));
		// stderr is merged into stdout and both are redirected to out.log, so the log lines and
		// the help text can be read from one file.
		return builder.command(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
	}

	String finish(Process process) throws Exception {
		// A child still running after 90 s fails the test instead of hanging it. The log is read
		// only after the child has ended.
		assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the program did not end");
		return Files.readString(dir.resolve("out.log"));
	}

	@Test
	void helpPrintsEveryOptionWithItsDefaultAndExitsZero() throws Exception {
		// server.port=0 lets the embedded web server take any free port, so the child never
		// clashes with another run on a fixed web port.
		final Process process = start(List.of("-Dserver.port=0"), "--help");
		final String out = finish(process);
		assertEquals(0, process.exitValue());
		for (String option : List.of("--name", "--scenario", "--type", "--dataDir", "--resources", "--password",
				"--server-password", "--no-client-password", "--local", "--gui", "--scheduleFlights", "--cyleSleepTime",
				"--enableRemoteShutdown", "--disableBanService", "--port", "--publishPort", "--wind", "--fixScene", "--domain")) {
			assertTrue(out.contains(option), option);
		}
		// The help shows default values, among them these two, and not only the option names.
		assertTrue(out.contains("Default: 62500") && out.contains("Default: 0:0:0:0:0:100"), out);
		// A literal %n in the output would mean the wind option's description was printed without
		// being formatted.
		assertTrue(!out.contains("%n"), "the wind help is formatted");
	}

	@Test
	void guiOpensTheBrowserOnAServedPageAndRemoteShutdownEndsTheProgram() throws Exception {
		// URLOpener runs xdg-open on systems that are neither Windows nor Mac. This script, placed
		// first on the child's PATH, writes the URL it receives to the file opened instead of
		// starting a browser.
		final Path opener = Files.createDirectories(dir.resolve("bin")).resolve("xdg-open");
		Files.writeString(opener, "#!/bin/sh\necho \"$1\" > " + dir.resolve("opened") + "\n");
		// If the script cannot be made executable, the child could not run it, so the test stops
		// here.
		assertTrue(opener.toFile().setExecutable(true));
		final ProcessBuilder builder = new ProcessBuilder();
		builder.environment().put("PATH", dir.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		// freePort binds port 0 and releases it, so the number is free at that moment. One port is
		// taken for the web and another for the game (-p).
		final int web = TestServer.freePort();
		final Process process = start(builder, List.of("-Dserver.port=" + web), "-l", "-p", String.valueOf(TestServer.freePort()),
				"--gui", "--enableRemoteShutdown", "-spw", "secret");
		// The manager keeps the session and XSRF-TOKEN cookies between calls. TestServer.call
		// copies the token from it into the X-XSRF-TOKEN header.
		final CookieManager cookies = new CookieManager();
		final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
		// Polls every 200 ms for up to 60 s and stops early if the child dies. If the file never
		// appears, readString below throws and the test fails.
		final long end = System.currentTimeMillis() + 60000;
		while (!Files.exists(dir.resolve("opened")) && System.currentTimeMillis() < end && process.isAlive()) {
			Thread.sleep(200);
		}
		final String url = Files.readString(dir.resolve("opened")).trim();
		assertEquals("http://localhost:" + web, url);
		// The root page's body names the Swagger UI page, which shows that the opened URL really
		// serves content.
		assertTrue(http.send(HttpRequest.newBuilder(URI.create(url + "/")).build(), HttpResponse.BodyHandlers.ofString())
				.body().contains("/swagger-ui/index.html"));

		final String api = url + "/heli-x-server/v1";
		// Without a session the shutdown endpoint answers 403 and the program keeps running.
		assertEquals(403, TestServer.call(http, cookies, "POST", api + "/server/shutdown", null).statusCode(), "not without login");
		// The login answer is not checked here. The GET after it hands out the CSRF token that the
		// login renewed, and the shutdown POST sends that token back as its header.
		TestServer.call(http, cookies, "POST", api + "/user/authenticate", "{\"username\":\"helix\",\"password\":\"secret\"}");
		TestServer.call(http, cookies, "GET", api + "/state/player", null);
		// 202 means the shutdown was accepted; the process then ends by itself, which waitFor
		// checks within 30 s.
		assertEquals(202, TestServer.call(http, cookies, "POST", api + "/server/shutdown", null).statusCode());
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the program ended");
	}

	@Test
	void anUnknownTypeLogsInvalidTypeAndExitsOne() throws Exception {
		// An unknown -t value makes the program log the error and exit with status 1 instead of
		// serving.
		final Process process = start(List.of("-Dserver.port=0"), "-l", "-p", String.valueOf(TestServer.freePort()), "-t", "Foo");
		final String out = finish(process);
		assertEquals(1, process.exitValue());
		assertTrue(out.contains("Invalid type: Foo"), out);
	}
}
