// Stand-in for the JGN network library: the UDP server. It only holds its port; this stand-in carries
// all messages over TCP.
package com.captiveimagination.jgn;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UDPMessageServer extends MessageServer {
	private final DatagramSocket socket;

	public UDPMessageServer(InetSocketAddress address, int maxQueueSize) throws IOException {
		socket = new DatagramSocket(address);
	}

	@Override
	public void close() {
		socket.close();
	}
}
