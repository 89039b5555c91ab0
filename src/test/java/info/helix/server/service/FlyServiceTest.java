/*
 * Checks the ordering rules of FlyService's queue without a network. Flights go in through the
 * public add method. After each one, the private play step is invoked by reflection and the names
 * left in the private queue are read back.
 */
package info.helix.server.service;

import info.helix.server.dto.FlightDetails;
import info.helix.server.jgn.JgnServer;
import info.helix.server.websocket.SocketController;

import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

/** The rules of the flight queue. */
class FlyServiceTest {
	final FlyService flyService = new FlyService(mock(SocketController.class));

	void queue(String name, boolean autoplay, boolean repeat) {
		final FlightDetails flight = new FlightDetails();
		// Only the URL is set; the asserted lists expect each flight's name to match the Bot, Once
		// or Again in it.
		flight.setFlight("file:/nowhere/" + name + "/" + name + ".txt");
		flight.setAutoplay(autoplay);
		flight.setRepeatFlight(repeat);
		flyService.addFlyToQueue(flight);
	}

	String playNextAndList() {
		ReflectionTestUtils.invokeMethod(flyService, "playFlyFromQueue");
		final Queue<FlightDetails> queue = (Queue<FlightDetails>) ReflectionTestUtils.getField(flyService, "flyQueue");
		return String.join(",", queue.stream().map(FlightDetails::getName).toList());
	}

	@Test
	void anAutoplayFlightYieldsToTwoWaitingOnesAndARepeatedFlightComesBack() {
		// Deep stubs make calls on the mocked JGN server's returned objects yield mocks instead of
		// null during the play step.
		flyService.addJgnServer(mock(JgnServer.class, RETURNS_DEEP_STUBS));
		queue("Bot", true, false);
		queue("Once", false, false);
		queue("Again", false, true);
		// Bot heads the queue but is autoplay with two flights waiting behind it.
		assertEquals("Once,Again,Bot", playNextAndList(), "the autoplay flight goes to the back unplayed");
		assertEquals("Again,Bot", playNextAndList());
		// Once was played and dropped; Again has just played and repeats.
		assertEquals("Bot,Again", playNextAndList(), "a repeated flight is queued again");
		assertEquals("Again", playNextAndList(), "with one other waiting, the autoplay flight plays");
	}
}
