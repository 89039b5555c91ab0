package info.helix.server;

import java.net.InetAddress;

/** A interface to start and stop the server.
 */
public interface ServerController {
	/** Creates and starts a server with the given settings. */
	void start(final InetAddress host);

	/** Stops the running server. */
	void stop();
}
