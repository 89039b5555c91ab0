/*
 * Provides REST endpoints that list banned client addresses and lift a ban, fetching the ban
 * service from the JGN server on each call. If the server has no ban service, listing returns an
 * empty list and deleting does nothing but still answers OK.
 */
package info.helix.server.controller;

import info.helix.server.dto.BanedAddress;
import info.helix.server.jgn.JgnServer;
import info.helix.server.websocket.SocketController;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1/filter")
public class BanController {

	private final JgnServer jgnServer;
	private final SocketController socketController;

	protected BanController(JgnServer jgnServer, SocketController socketController) {
		this.jgnServer = jgnServer;
		this.socketController = socketController;
	}

	@Operation(summary = "Get all blocked clients")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/blocked")
	public List<BanedAddress> getBlockedClients() {
		if(jgnServer.getServer().getIpBanService() != null) {
			Map<String, LocalDateTime> bannedIPs = jgnServer.getServer().getIpBanService().getBannedIPs();
			// Turns the address-to-time map into BanedAddress items.
			return BanedAddress.getBanedAddresses(bannedIPs);
		}
		return List.of();
	}

	@Operation(summary = "Delete blocked address")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@DeleteMapping("/blocked")
	public ResponseEntity<String> deleteAddress(@RequestBody String address) {
		if(jgnServer.getServer().getIpBanService() != null) {
			jgnServer.getServer().getIpBanService().unbanIP(address);
			// After unbanning, the refreshed list is pushed through the socket controller so
			// socket clients receive the current state.
			socketController.sendBanned(BanedAddress.getBanedAddresses(jgnServer.getServer().getIpBanService().getBannedIPs()));
		}
		return ResponseEntity.ok("OK");
	}

}
