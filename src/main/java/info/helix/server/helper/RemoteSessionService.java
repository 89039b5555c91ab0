/*
 * Publishes this server's session to a listing URL by filling the updateUrl pattern with a command
 * and the current server state. It then opens the URL and discards the reply. A scheduled task
 * sends UPDATE every 15 minutes, starting 15 minutes after startup. After construction, a JVM
 * shutdown hook is registered that stops the server controller, sends DELETE and halts the
 * process.
 */
package info.helix.server.helper;

import info.helix.server.ServerController;
import info.helix.server.dto.ServerInformation;
import info.helix.server.service.PlayerService;
import info.helix.server.service.ServerService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Reports the server session to the update URL every 15 minutes and de-registers it on shutdown.
 */
@Slf4j
@Service
public class RemoteSessionService {

	@Value("${update.url}")
	private String updateUrl;

	@Autowired
	private ServerInformation serverInformation;

	@Autowired
	private ServerService serverService;

	/**
	 * Supplied through the setter rather than by injection. The shutdown hook calls stop() on it.
	 */
	@Setter
	private ServerController serverController;

	@Autowired
	private PlayerService playerService;

	/**
	 * Call update web every 15 minutes
	 */
	@Scheduled(initialDelay = 15 * 60 * 1000, fixedRate = 15 * 60 * 1000)
	private void update() {
		updateWeb(Command.UPDATE);
	}

	@PostConstruct
	private void init() {
		log.debug("Init RemoteSessionService ShutdownHook");
		Thread shutdownHook = new Thread(() -> {
			log.info("Shutdown, de-register Heli-X Server");
			// The server is stopped before the DELETE request, so the entry is removed only after
			// play has ended.
			serverController.stop();
			updateWeb(Command.DELETE);
			// halt ends the JVM at once with status 0, without waiting for any other shutdown
			// work.
			Runtime.getRuntime().halt(0);
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	public void updateWeb(Command command) {
		// Nothing is sent until a server address is known.
		if (serverInformation.getServerAddress() != null) {
			try {
				String serverNameAddress = serverInformation.getServerAddress().getHostAddress();
				// A non-empty domain is advertised in place of the numeric host address.
				if (serverInformation.getDomain() != null && !serverInformation.getDomain().isEmpty()) {
					serverNameAddress = serverInformation.getDomain();
				}
				// The placeholders are filled in this order: command, host, port, scenario,
				// session, player count, password, player names and version. The text values are
				// URL-encoded, and makeNameStrings encodes its own result.
				URL url = new URL(String.format(updateUrl, command.getCommand(),
						serverNameAddress,
						serverInformation.getPublishPort(),
						encodeValue(serverService.getScenarioName()),
						encodeValue(serverInformation.getSession()),
						playerService.getPlayers().size(),
						encodeValue(serverInformation.getPassword()),
						makeNameStrings(),
						serverInformation.getVersion()));
				log.debug("Call update url {}", url.toExternalForm());
				// Opening the stream performs the request; the reply is never read.
				InputStream inputStream = url.openStream();
				inputStream.close();
			} catch (IOException e) {
				log.error("Can not resolve URL: {}", e.getMessage());
			}
		}
	}

	/**
	 * Builds "name(address)" entries joined by colons. For example, player A with an address and
	 * player B without one give "A(addr):B()", which is then encoded.
	 */
	private String makeNameStrings() {
		StringBuilder builder = new StringBuilder();
		playerService.getPlayers().forEach(player -> {
			builder.append(player.getName()).append('(')
					.append(player.getClientAddress() != null ? player.getClientAddress().toString() : "")
					.append(')');
			builder.append(":");
		});
		// Removes the trailing colon. With no players the result stays an empty string.
		if (builder.length() > 0) builder.deleteCharAt(builder.length()-1);
		return encodeValue(builder.toString());
	}

	private static String encodeValue(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
