// Stand-in for the JGN network library: the server of a client-server session. Its thread (see
// JGN.createThread) accepts the clients, hands each received message to the listeners and relays it,
// and tells the listeners of each acknowledged certified message.
package com.captiveimagination.jgn.clientserver;

import com.captiveimagination.jgn.IpBanService;
import com.captiveimagination.jgn.MessageClient;
import com.captiveimagination.jgn.MessageServer;
import com.captiveimagination.jgn.TCPMessageServer;
import com.captiveimagination.jgn.event.MessageListener;
import com.captiveimagination.jgn.message.Message;
import com.captiveimagination.jgn.message.Receipt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In this stub, update() reads only the reliable TCP server: it accepts clients, numbers them from
 * a short counter, passes each received message to the listeners and relays it, and drops
 * connections that are closed or silent past the timeout. The fast server is only stored, returned
 * and closed, and is never read or written, and setConnectionLinking only stores a flag that
 * nothing reads.
 */
public class JGNServer {
	private final TCPMessageServer reliableServer;
	private final MessageServer fastServer;
	private final Map<Short, JGNDirectConnection> connections = new ConcurrentSkipListMap<>();
	private final List<JGNConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
	private volatile boolean alive = true;
	private short nextPlayerId;
	/** Kept only: each client has one TCP connection here, there is nothing to link. */
	private boolean connectionLinking;

	public JGNServer(TCPMessageServer reliableServer, MessageServer fastServer) {
		this.reliableServer = reliableServer;
		this.fastServer = fastServer;
	}

	/** One cycle: accepts new clients, hands on what arrived, drops the closed and silent connections. */
	public void update() {
		MessageClient client;
		while ((client = reliableServer.accept()) != null) {
			final JGNDirectConnection connection = new JGNDirectConnection(nextPlayerId++, client);
			connections.put(connection.getPlayerId(), connection);
			connectionListeners.forEach(listener -> listener.connected(connection));
		}
		for (JGNDirectConnection connection : connections.values()) {
			final MessageClient reliableClient = connection.getReliableClient();
			Message message;
			while ((message = poll(reliableClient)) != null) {
				if (message instanceof Receipt receipt) {
					final Message certified = receipt.getMessage();
					certified.setPlayerId(connection.getPlayerId());
					messageListeners.forEach(listener -> listener.messageCertified(certified));
					continue;
				}
				message.setPlayerId(connection.getPlayerId());
				for (MessageListener listener : messageListeners) {
					listener.messageReceived(message);
				}
				relay(connection, message);
			}
			if (!reliableClient.isConnected()
					|| System.currentTimeMillis() - reliableClient.getLastReceived() > reliableServer.getConnectionTimeout()) {
				reliableClient.close();
				final IpBanService banService = getIpBanService();
				if (reliableClient.isBroken() && banService != null) {
					banService.banIP(((InetSocketAddress) reliableClient.getAddress()).getAddress().getHostAddress());
				}
				connections.remove(connection.getPlayerId());
				connectionListeners.forEach(listener -> listener.disconnected(connection));
			}
		}
	}

	private static Message poll(MessageClient client) {
		try {
			return client.poll(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** To the message's destination player, else to every other client. */
	private void relay(JGNDirectConnection from, Message message) {
		if (message.getDestinationPlayerId() >= 0) {
			sendToPlayer(message, message.getDestinationPlayerId());
		} else {
			connections.keySet().stream().filter(id -> id != from.getPlayerId()).forEach(id -> sendToPlayer(message, id));
		}
	}

	public void sendToPlayer(Message message, short playerId) {
		final JGNDirectConnection connection = connections.get(playerId);
		if (connection == null) {
			return;
		}
		try {
			connection.getReliableClient().send(message);
			messageListeners.forEach(listener -> listener.messageSent(message));
		} catch (IOException e) {
			final Message failed = message.clone();
			failed.setPlayerId(playerId);
			messageListeners.forEach(listener -> listener.messageFailed(failed));
		}
	}

	public void sendToAll(Message message) {
		connections.keySet().forEach(id -> sendToPlayer(message, id));
	}

	/** Closes the player's connection; answers whether it was open. */
	public boolean disconnect(short playerId) throws IOException {
		final JGNDirectConnection connection = connections.get(playerId);
		if (connection == null || !connection.isConnected()) {
			return false;
		}
		connection.getReliableClient().close();
		return true;
	}

	public JGNConnection[] getConnections() {
		return connections.values().stream().filter(JGNConnection::isConnected).toArray(JGNConnection[]::new);
	}

	/** Closes every connection and both servers; the thread then ends. */
	public void close() throws IOException {
		alive = false;
		connections.values().forEach(connection -> connection.getReliableClient().close());
		reliableServer.close();
		fastServer.close();
	}

	public boolean isAlive() {
		return alive;
	}

	public void addClientConnectionListener(JGNConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	public MessageServer getReliableServer() {
		return reliableServer;
	}

	public MessageServer getFastServer() {
		return fastServer;
	}

	public IpBanService getIpBanService() {
		return reliableServer.getIpBanService();
	}

	public void setConnectionLinking(boolean connectionLinking) {
		this.connectionLinking = connectionLinking;
	}
}
