/*
 * Exposes server state over REST and applies edits from the web client: the scene catalogue,
 * network devices, online players, server information, wind and password. ServerInformation and
 * Scene are shared injected instances, and updates change them in place, so every later read,
 * including getServerInformation, sees the change at once. Changes to session settings and the
 * password are sent to the remote session service as a DELETE before the change and an UPDATE
 * after it, and are then written through the persistent service.
 */
package info.helix.server.controller;

import info.helix.server.dto.LoginDto;
import info.helix.server.dto.NetworkDevice;
import info.helix.server.dto.Player;
import info.helix.server.dto.Scene;
import info.helix.server.dto.Scenes;
import info.helix.server.dto.ServerInformation;
import info.helix.server.dto.Wind;
import info.helix.server.helper.Command;
import info.helix.server.helper.RemoteSessionService;
import info.helix.server.service.NetworkInterfaceService;
import info.helix.server.service.PersistentService;
import info.helix.server.service.PlayerService;
import info.helix.server.service.ScenesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1")
public class ServerController {

	private PlayerService playerService;

	private ServerInformation serverInformation;
	private Scene scene;

	private RemoteSessionService remoteSessionService;
	private PersistentService persistentService;
	private ScenesService scenesService;
	private NetworkInterfaceService networkInterfaceService;

	protected ServerController(PlayerService playerService,
							   ServerInformation serverInformation,
							   Scene scene,
							   RemoteSessionService remoteSessionService,
							   PersistentService persistentService,
							   ScenesService scenesService,
							   NetworkInterfaceService networkInterfaceService) {
		this.playerService = playerService;
		this.serverInformation = serverInformation;
		this.scene = scene;
		this.remoteSessionService = remoteSessionService;
		this.persistentService = persistentService;
		this.scenesService = scenesService;
		this.networkInterfaceService = networkInterfaceService;
	}

	@Operation(summary = "Get the scene catalogue")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/scenes")
	public Scenes[] getScenes() {
		return scenesService.getScenes();
	}

	@Operation(summary = "Get the network devices of this machine")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/networkdevices")
	public List<NetworkDevice> getNetworkDevices() {
		return networkInterfaceService.getNetworkDevices();
	}

	@Operation(summary = "Get all current online player")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/player")
	public Set<Player> getPlayer() {
		return playerService.getPlayers();
	}

	@Operation(summary = "Get information about this server")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/server/information")
	public ServerInformation getServerInformation() {
		// Returns the live shared instance, so the response shows whatever was last set.
		return this.serverInformation;
	}

	@Operation(summary = "Update the server information. Changeable values are Session, PublishPort, Domain and FixScene")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully updated"))
	@PostMapping("/server/information")
	public ResponseEntity<ServerInformation> updateServerInformation(@RequestBody ServerInformation serverInformation) {
		// Compares address, session and domain with the request; any difference, including a null
		// in the request, sends DELETE first, while the old values are still in place.
		if(!this.serverInformation.getServerAddress().equals(serverInformation.getServerAddress()) ||
				!this.serverInformation.getSession().equals(serverInformation.getSession()) ||
				!this.serverInformation.getDomain().equals(serverInformation.getDomain())) {
			remoteSessionService.updateWeb(Command.DELETE);
		}
		// Only session, publish port, domain and the fix-scene flag are copied; all other request
		// fields, the server address among them, are ignored.
		this.serverInformation.setSession(serverInformation.getSession());
		this.serverInformation.setPublishPort(serverInformation.getPublishPort());
		this.serverInformation.setDomain(serverInformation.getDomain());
		this.serverInformation.setFixScene(serverInformation.isFixScene());
		// UPDATE is sent on every call, even when nothing changed, and storing comes after it.
		remoteSessionService.updateWeb(Command.UPDATE);
		persistentService.storeServerInformation(this.serverInformation);
		return ResponseEntity.ok(this.serverInformation);
	}

	@Operation(summary = "Get wind information")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/state/server/wind")
	public Wind getWind() {
		// Builds a new Wind view from the scene's current wind message on each call.
		return new Wind(scene.getWindMessage());
	}

	@Operation(summary = "Update the server wind setting")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully updated"))
	@PostMapping("/server/wind")
	public ResponseEntity<Wind> updateWind(@RequestBody Wind wind) {
		// The scene changes before the store call, so if storing fails the new wind stays active
		// in memory without being persisted.
		scene.setWindMessage(wind.toWindMessage());
		persistentService.storeWindInformation(wind);
		// Returns the request body as given instead of reading the scene again.
		return ResponseEntity.ok(wind);
	}

	@Operation(summary = "Update the server password")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully updated"))
	@PostMapping("/server/password")
	public ResponseEntity<String> updatePassword(@RequestBody LoginDto loginDto) {
		// As with the information update, DELETE goes out before the password changes and UPDATE
		// after; only the password in the body is used, and the username is ignored.
		remoteSessionService.updateWeb(Command.DELETE);
		this.serverInformation.setPassword(loginDto.password());
		remoteSessionService.updateWeb(Command.UPDATE);
		// Because storing comes last, the new password is already in memory if storing fails.
		persistentService.storeServerInformation(this.serverInformation);
		return ResponseEntity.ok("OK");
	}

}
