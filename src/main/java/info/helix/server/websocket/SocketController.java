/*
 * Publishes server state to WebSocket subscribers: each method logs its payload at debug level and
 * hands it to the SimpMessagingTemplate for one fixed destination. Every destination matches a
 * prefix enabled on the simple broker in WebSocketConfig. Callers such as PlayerService pick the
 * overload by the static type of the argument.
 */
package info.helix.server.websocket;

import info.helix.server.dto.BanedAddress;
import info.helix.server.dto.FlightDetails;
import info.helix.server.dto.FlyState;
import info.helix.server.dto.Player;
import info.helix.server.dto.ServerInformation;
import info.helix.server.dto.Wind;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SocketController {

	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;

	public void send(Player player) {
		log.debug("Send WS Player Message: {}", player);
		// A new destination added here must also be listed in configureMessageBroker, otherwise
		// the simple broker does not route it to subscribers.
		this.simpMessagingTemplate.convertAndSend("/player", player);
	}

	public void send(ServerInformation serverInformation) {
		log.debug("Send WS ServerInformation Message: {}", serverInformation);
		this.simpMessagingTemplate.convertAndSend("/serverInformation", serverInformation);
	}

	public void send(Wind wind) {
		log.debug("Send WS WindMessage Message: {}", wind);
		this.simpMessagingTemplate.convertAndSend("/wind", wind);
	}

	public void send(List<FlightDetails> flights) {
		log.debug("Send WS flights Message: {}", flights);
		this.simpMessagingTemplate.convertAndSend("/flights", flights);
	}

	/**
	 * Both list methods would have the same erasure as overloads of send, so the banned list uses
	 * a separate name.
	 */
	public void sendBanned(List<BanedAddress> banedAddresses) {
		log.debug("Send WS banned addresses Message: {}", banedAddresses);
		this.simpMessagingTemplate.convertAndSend("/banned", banedAddresses);
	}

	public void send(FlyState flyState) {
		log.debug("Send WS flyState Message: {}", flyState);
		this.simpMessagingTemplate.convertAndSend("/flyState", flyState);
	}
}
