/*
 * Provides REST endpoints for flight playback and recording: listing known flights, queueing
 * chosen flights for playback, stopping playback, reading playback state, and starting, stopping
 * and saving a player's recording. Each playback request is matched by name against the flights
 * service's list, and the matches are handed one by one to the fly service queue with the repeat
 * flag and wait time set. The recording calls take the player id as an int request parameter and
 * narrow it to short; an unknown player becomes a 400 whose body is the exception text.
 */
package info.helix.server.controller;

import info.helix.server.dto.FlightDetails;
import info.helix.server.dto.FlyState;
import info.helix.server.service.FlightsService;
import info.helix.server.service.FlyService;
import info.helix.server.service.PlayerNotFoundException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1")
public class FlightsController {

	private FlightsService flightsService;
	private FlyService flyService;
	protected FlightsController(FlightsService flightsService, FlyService flyService) {
		this.flightsService = flightsService;
		this.flyService = flyService;
	}

	@Operation(summary = "All available flights")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/availableflights")
	public ResponseEntity<List<FlightDetails>> getFlights() {
		return ResponseEntity.ok(flightsService.getFlights());
	}

	@Operation(summary = "Play flights")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@PostMapping("/flights/play")
	public ResponseEntity<String> playFlights(@RequestBody String[] flights, boolean shuffle, boolean repeat, int waitTimeAfterFlight) {
		// A null body queues nothing but still answers OK.
		if(flights != null) {
			// Any shuffling happens on this copy, and the order of this list becomes the queue
			// order.
			List<String> flightList = new ArrayList<>(Arrays.asList(flights));
			if(shuffle) {
				Collections.shuffle(flightList);
			}
			for (String flight : flightList) {
				// The flight list is fetched again for each name and the first exact,
				// case-sensitive match is used; unknown names are skipped silently, and a name
				// given twice is queued twice.
				Optional<FlightDetails> flightDetails = flightsService.getFlights().stream().filter(details -> details.getFlight().equals(flight)).findFirst();
				if (flightDetails.isPresent()) {
					FlightDetails details = flightDetails.get();
					// Repeat and wait time are set on each matched entry before it is queued, so
					// every flight in one request gets the same values.
					details.setRepeatFlight(repeat);
					details.setWaitTimeAfterPlayback(waitTimeAfterFlight);
					flyService.addFlyToQueue(details);
				}
			}
		}
		return ResponseEntity.ok("OK");
	}

	@Operation(summary = "Stop flight and clear queue")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@DeleteMapping("/flights/stop")
	public ResponseEntity<String> stopPlayback() {
		// Stopping playback and emptying the queue happen in one call on the fly service.
		flyService.stopPlaybackAndClearQueue();
		return ResponseEntity.ok("OK");
	}

	@Operation(summary = "Get state for fly service")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/flights")
	public ResponseEntity<FlyState> state() {
		return ResponseEntity.ok(flyService.getState());
	}

	@Operation(summary = "Record the current players flight")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@PostMapping("/flights/record")
	public ResponseEntity<String> recordFlight(int playerID) {
		try {
			// Narrowing to short keeps only the low 16 bits, so 70000 becomes 4464.
			return ResponseEntity.ok(flyService.startRecording((short) playerID));
		} catch (PlayerNotFoundException e) {
			return ResponseEntity.badRequest().body(e.toString());
		}
	}

	@Operation(summary = "Stop the recorded players flight")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@DeleteMapping("/flights/record")
	public ResponseEntity<String> stopRecordFlight(int playerID) {
		try {
			flyService.stopRecording((short) playerID);
			return ResponseEntity.ok("OK");
		} catch (PlayerNotFoundException e) {
			return ResponseEntity.badRequest().body(e.toString());
		}
	}

	@Operation(summary = "Save the recorded players flight")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@PostMapping("/flights/record/save")
	public ResponseEntity<String> saveFlight(int playerID) throws IOException {
		try {
			flightsService.saveRecording((short) playerID);
			return ResponseEntity.ok("OK");
		} catch (PlayerNotFoundException e) {
			return ResponseEntity.badRequest().body(e.toString());
		}
	}

}
