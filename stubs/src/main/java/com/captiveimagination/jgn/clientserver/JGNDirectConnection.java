// Stand-in for the JGN network library: a connection to a client with its own socket.
package com.captiveimagination.jgn.clientserver;

import com.captiveimagination.jgn.MessageClient;

public class JGNDirectConnection implements JGNConnection {
	private final short playerId;
	private final MessageClient reliableClient;

	public JGNDirectConnection(short playerId, MessageClient reliableClient) {
		this.playerId = playerId;
		this.reliableClient = reliableClient;
	}

	@Override
	public short getPlayerId() {
		return playerId;
	}

	@Override
	public boolean isConnected() {
		return reliableClient.isConnected();
	}

	public MessageClient getReliableClient() {
		return reliableClient;
	}
}
