/*
 * Runs the flight features against one started server in a fixed order. A temporary resources
 * folder gets two playable flights and one description without a fly file. The ordered tests then
 * check the pushed catalogue, scheduled repeating play and its stop, the announcements and frames
 * of a played flight, a bot's autoplay flight giving way, and a recording saved back into the
 * catalogue. The server and its queue are shared, so each test relies on the ones before it: the
 * stop in test 2 empties the queue that test 3 fills.
 */
package info.helix.server.service;

import Messages.BotFlyMessage;
import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.RemoteStatusMessage21;

import com.captiveimagination.jgn.MessageClient;

import info.helix.server.TestServer;
import info.helix.server.dto.FlightDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static info.helix.server.TestServer.await;
import static info.helix.server.TestServer.awaitPush;
import static info.helix.server.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flights of a resources folder, played to the clients of the started server, and recorded. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlightsTest {
	@TempDir
	static Path resources;
	static TestServer server;
	/**
	 * Collects what the server pushes on /flights; test 1 awaits the catalogue from it.
	 */
	static BlockingQueue<String> catalogue;

	/** A flight description with a fly file of n frames 20 ms apart, the first value of frame i being i. */
	static void flight(String category, String name, int frames) throws Exception {
		final Path folder = Files.createDirectories(resources.resolve(category).resolve(name));
		final StringBuilder fly = new StringBuilder();
		for (int i = 0; i < frames; i++) {
			// Each frame is seven lines holding 3+3+3+3+6+4+7 = 29 values, the first being i, then
			// its time i*20000 and a blank line; frame 2 starts "2 0 0" and has time 40000. Steps
			// of 20000 are 20 ms at the scale where test 3 reads 100000 as 100 ms.
			fly.append(i).append(" 0 0\n0 0 0\n0 0 0\n0 0 0\n0 0 0 0 0 0\n0 0 0 0\n0 0 0 0 0 0 0\n").append(i * 20000).append("\n\n");
		}
		Files.writeString(folder.resolve(name + ".txt"), fly);
		// The description names the helicopter Helicopter/<name> and the fly file relative to its
		// own folder; test 3 expects that helicopter path to be announced.
		Files.writeString(folder.resolve(name + ".xml"), "<FlightDescription><HelicopterToLoad>Helicopter/" + name
				+ "</HelicopterToLoad><Flight>" + name + ".txt</Flight></FlightDescription>");
	}

	@BeforeAll
	static void start() throws Exception {
		flight("Stunts", "Loop", 3);
		// Hover's 300 frames span 299 * 20 = 5980 ms, the length that test 4 needs to cut short.
		flight("Stunts", "Hover", 300);
		Files.createDirectories(resources.resolve("Broken/Gone"));
		// A description with a Flight entry but no fly file next to it, which test 1 expects to be
		// left out of the catalogue.
		Files.writeString(resources.resolve("Broken/Gone/Gone.xml"), "<FlightDescription><Flight>Gone.txt</Flight></FlightDescription>");
		// --scheduleFlights makes the server play the catalogue by itself, which test 2 observes;
		// the same secret is passed to login below.
		server = new TestServer("-l", "-spw", "secret", "--scheduleFlights", "--resources", resources.toString());
		catalogue = server.subscribe("/flights");
		server.login("secret");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** The fly URL of a flight of the catalogue. */
	static String url(String name) {
		// Searches the service's live list, so it also finds flights added after start; it throws
		// if no flight has that name.
		return server.bean(FlightsService.class).getFlights().stream().filter(flight -> flight.getName().equals(name))
				.findFirst().orElseThrow().getFlight();
	}

	String state() throws Exception {
		return server.call("GET", "/state/flights", null).body();
	}

	@Test
	@Order(1)
	void theDescriptionsWhoseFlyFileExistsBecomeTheCatalogue() throws Exception {
		// Waits for a catalogue push that mentions Loop, then checks that the same push also lists
		// Hover.
		final String pushed = awaitPush(catalogue, "Loop");
		assertTrue(pushed.contains("\"Name\":\"Hover\",\"Category\":\"Stunts\""), pushed);
		final String flights = server.call("GET", "/state/availableflights", null).body();
		// Path.toUri ends an existing folder with a slash, so folder URI plus
		// "Stunts/Loop/Loop.txt" is the full fly URL.
		assertTrue(flights.contains("\"Flight\":\"" + resources.toUri().toURL() + "Stunts/Loop/Loop.txt\"") && flights.contains("\"Name\":\"Loop\",\"Category\":\"Stunts\""), flights);
		assertTrue(!flights.contains("Gone"), "a description without its fly file is left out");
	}

	@Test
	@Order(2)
	void scheduledFlightsPlayTheWholeCatalogueRepeating() throws Exception {
		final MessageClient client = server.join("Watcher", "");
		// Any frame arriving proves the scheduler has already started a flight.
		await(client, RemoteStatusMessage21.class);
		// Two flights are scheduled; the playing one is put back because it repeats, so the count
		// stays at 2.
		assertTrue(state().contains("\"queuedFlyCount\":2"), "the playing flight is queued again");
		assertTrue(server.bean(FlightsService.class).getFlights().stream().allMatch(FlightDetails::isRepeatFlight));
		assertEquals(200, server.call("DELETE", "/flights/stop", null).statusCode());
		// The stop is not instant, so this polls until nothing plays and nothing is queued,
		// leaving test 3 an empty queue. state() throws checked exceptions, so its failure is
		// rethrown unchecked inside the condition.
		waitFor(() -> {
			try {
				return state().equals("{\"currentPlayedFly\":null,\"queuedFlyCount\":0}");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "stopped and cleared");
		client.close();
	}

	@Test
	@Order(3)
	void aPlayedFlightAnnouncesItsHelicopterSendsItsFramesAndClearsTheModel() throws Exception {
		final BlockingQueue<String> flyState = server.subscribe("/flyState");
		final MessageClient client = server.join("Watcher2", "");
		// repeat=false and waitTimeAfterFlight=0 keep Loop from coming back or delaying the
		// clearing that is awaited at the end.
		assertEquals(200, server.call("POST", "/flights/play?shuffle=false&repeat=false&waitTimeAfterFlight=0",
				"[\"" + url("Loop") + "\"]").statusCode());
		// The played flight is announced as player -1 with its description's helicopter.
		await(client, PlayerAndHelicopterDescriptionMessage.class,
				server -> server.id == -1 && "Helicopter/Loop".equals(server.getHelicopterPath()));
		awaitPush(flyState, "\"name\":\"Loop\"");
		final List<RemoteStatusMessage21> frames = new ArrayList<>();
		// 53 frames are read: the file's 3, then 50 more, which at 100 ms apart take about 5 s.
		for (int i = 0; i < 53; i++) {
			frames.add(await(client, RemoteStatusMessage21.class));
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(i, frames.get(i).getValues()[0]);
		}
		// Starts at 4 because the gap from the last file frame (index 2) to the first resend
		// (index 3) is not checked.
		for (int i = 4; i < 53; i++) {
			assertEquals(100000, frames.get(i).getTime() - frames.get(i - 1).getTime(), "the last frame resent every 100 ms");
		}
		// A second announcement of player -1 with a null helicopter path marks the model as
		// cleared after the flight.
		assertNull(await(client, PlayerAndHelicopterDescriptionMessage.class, server -> server.id == -1).getHelicopterPath());
		client.close();
	}

	@Test
	@Order(4)
	void aBotsFlightPlaysAsAutoplayUntilANewRequest() throws Exception {
		final MessageClient bot = server.join("Robot", "");
		server.awaitPlayer("Robot");
		// The bot's flight is marked autoplay, and the helicopter the bot names replaces the
		// description's one.
		bot.send(new BotFlyMessage(url("Hover"), "Helicopter/Bot", true));
		await(bot, PlayerAndHelicopterDescriptionMessage.class, server -> "Helicopter/Bot".equals(server.getHelicopterPath()));
		assertTrue(state().contains("\"name\":\"Hover\""));
		server.call("POST", "/flights/play?shuffle=false&repeat=false&waitTimeAfterFlight=0", "[\"" + url("Loop") + "\"]");
		// Hover lasts about 6 s, so Loop's helicopter arriving within 4000 ms shows that Hover was
		// interrupted rather than finished.
		final long asked = System.currentTimeMillis();
		await(bot, PlayerAndHelicopterDescriptionMessage.class, server -> "Helicopter/Loop".equals(server.getHelicopterPath()));
		assertTrue(System.currentTimeMillis() - asked < 4000, "the six seconds of the bot's flight were cut short");
		bot.close();
	}

	@Test
	@Order(5)
	void aRecordedFlightIsSavedAsAFlyFileThatJoinsTheCatalogueAndReadsBack() throws Exception {
		final MessageClient pilot = server.join("Pilot", "");
		final short id = server.awaitPlayer("Pilot").getPlayerId();
		assertEquals(400, server.call("POST", "/flights/record?playerID=99", null).statusCode(), "an unknown player");
		// Starting a recording for a joined player answers with the recording's id, checked here
		// only by its length.
		assertEquals(36, server.call("POST", "/flights/record?playerID=" + id, null).body().length(), "the recording's id");
		final List<float[]> sent = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			final float[] v = new float[29];
			for (int k = 0; k < 29; k++) {
				// 29 values, like one fly-file frame; value k of frame i is i*100+k, so frame 2
				// value 5 is 205 and a swapped or lost value fails the comparison.
				v[k] = i * 100 + k;
			}
			sent.add(v);
			pilot.send(new RemoteStatusMessage21(id, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
					v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26],
					v[27], v[28], 0));
			Thread.sleep(20);
		}
		// Leaves time for the last frame to reach the server before the recording is stopped.
		Thread.sleep(300);
		assertEquals(200, server.call("DELETE", "/flights/record?playerID=" + id, null).statusCode());
		assertEquals(200, server.call("POST", "/flights/record/save?playerID=" + id, null).statusCode());

		final FlightDetails saved = server.bean(FlightsService.class).getFlights().stream()
				.filter(flight -> flight.getCategory().equals("Recorded")).findFirst().orElseThrow();
		assertTrue(saved.getName().startsWith("Pilot_"));
		assertEquals("Helicopter/Pilot", saved.getHelicopterToLoad());
		final Queue<RemoteStatusMessage21> frames = server.bean(FlyService.class).readAndQueueFly(saved.getFlight());
		assertEquals(5, frames.size());
		// All frames were sent with time 0, so strictly rising times show the server stamped them;
		// -1 lets a first time of 0 pass.
		long time = -1;
		for (float[] values : sent) {
			final RemoteStatusMessage21 frame = frames.poll();
			assertArrayEquals(values, frame.getValues());
			assertTrue(frame.getTime() > time, "timed from the recording's start");
			time = frame.getTime();
		}
		pilot.close();
	}
}
