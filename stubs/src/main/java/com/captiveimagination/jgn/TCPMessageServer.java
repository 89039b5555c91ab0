// Stand-in for the JGN network library: the TCP server, which accepts the clients' connections.
package com.captiveimagination.jgn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPMessageServer extends MessageServer {
	private final ServerSocket serverSocket = new ServerSocket();
	private final Queue<MessageClient> accepted = new ConcurrentLinkedQueue<>();
	private final Thread acceptor = new Thread(this::acceptAll);

	/** Binds the address; maxQueueSize is not used, a connection's queue has no bound here. */
	public TCPMessageServer(InetSocketAddress address, int maxQueueSize) throws IOException {
		serverSocket.setReuseAddress(true);
		serverSocket.bind(address);
		acceptor.setName("JGN acceptor " + address);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptAll() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				final IpBanService banService = getIpBanService();
				if (banService != null && banService.isBanned(socket.getInetAddress().getHostAddress())) {
					socket.close();
				} else {
					accepted.add(new MessageClient(socket, true));
				}
			} catch (IOException e) {
				// closed, or a client that went away while it was accepted
			}
		}
	}

	/** Returns the next new connection, or null. */
	public MessageClient accept() {
		return accepted.poll();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		accepted.forEach(MessageClient::close);
		// the port is free once the thread blocked in accept has ended
		try {
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
