/*
 * Lets an authenticated client stop the whole process, but only when the shutdown flag in server
 * information is enabled; otherwise it answers 400.
 */
package info.helix.server.controller;

import info.helix.server.dto.ServerInformation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1/server")
public class ShutdownController {

	private ServerInformation serverInformation;

	protected ShutdownController(ServerInformation serverInformation) {
		this.serverInformation = serverInformation;
	}

	@Operation(summary = "Shutdown the server")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "Command accepted"),
					@ApiResponse(responseCode = "400", description = "Not allowed.")})
	@PostMapping("shutdown")
	public ResponseEntity<String> shutdown() {
		if(serverInformation.isEnableShutdownController()) {
			// The exit runs on a separate thread after a one-second sleep, so the 202 response can
			// be sent before the process exits with status 129.
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt ends only this thread, and the exit never happens.
					throw new RuntimeException(e);
				}
				System.exit(129);
			}).start();
			return ResponseEntity.accepted().body("OK");
		} else {
			return ResponseEntity.badRequest().body("Not allowed");
		}
	}

}
