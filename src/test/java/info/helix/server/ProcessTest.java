package info.helix.server;

import java.io.IOException;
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
	@TempDir
	Path dir;

	/** Starts Server.main in a new JVM in dir; its output goes to dir/out.log. */
	Process start(List<String> jvmOptions, String... args) throws IOException {
		final List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(jvmOptions);
		command.add(Server.class.getName());
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
	}

	String finish(Process process) throws Exception {
		assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the program did not end");
		return Files.readString(dir.resolve("out.log"));
	}

	@Test
	void helpPrintsEveryOptionWithItsDefaultAndExitsZero() throws Exception {
		final Process process = start(List.of("-Dserver.port=0"), "--help");
		final String out = finish(process);
		assertEquals(0, process.exitValue());
		for (String option : List.of("--name", "--scenario", "--type", "--dataDir", "--resources", "--password",
				"--server-password", "--no-client-password", "--local", "--gui", "--scheduleFlights", "--cyleSleepTime",
				"--enableRemoteShutdown", "--disableBanService", "--port", "--publishPort", "--wind", "--fixScene", "--domain")) {
			assertTrue(out.contains(option), option);
		}
		assertTrue(out.contains("Default: 62500") && out.contains("Default: 0:0:0:0:0:100"), out);
		assertTrue(!out.contains("%n"), "the wind help is formatted");
	}

	@Test
	void anUnknownTypeLogsInvalidTypeAndExitsOne() throws Exception {
		final Process process = start(List.of("-Dserver.port=0"), "-l", "-p", String.valueOf(TestServer.freePort()), "-t", "Foo");
		final String out = finish(process);
		assertEquals(1, process.exitValue());
		assertTrue(out.contains("Invalid type: Foo"), out);
	}
}
