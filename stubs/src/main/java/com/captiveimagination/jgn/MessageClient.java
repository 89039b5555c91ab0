// Stand-in for the JGN network library: one TCP connection, used by the server for each client and by
// a client for its server. Messages travel as serialized Java objects, each written afresh; a certified
// message is acknowledged to its sender on arrival.
package com.captiveimagination.jgn;

import com.captiveimagination.jgn.message.CertifiedMessage;
import com.captiveimagination.jgn.message.Message;
import com.captiveimagination.jgn.message.Receipt;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageClient {
	private final Socket socket;
	private final ObjectOutputStream out;
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
	private volatile long lastReceived = System.currentTimeMillis();
	private volatile boolean broken;

	/**
	 * Starts reading from a connected socket.
	 * @param registeredOnly read only the registered messages (the server's side)
	 */
	public MessageClient(Socket socket, boolean registeredOnly) throws IOException {
		this.socket = socket;
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		final Thread reader = new Thread(() -> read(registeredOnly), "JGN reader " + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	private void read(boolean registeredOnly) {
		try {
			final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			if (registeredOnly) {
				in.setObjectInputFilter(JGN::check);
			}
			while (true) {
				final Message message = (Message) in.readObject();
				lastReceived = System.currentTimeMillis();
				if (message instanceof CertifiedMessage) {
					send(new Receipt(message));
				}
				received.add(message);
			}
		} catch (EOFException | SocketException e) {
			// closed by one of the two sides
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			// garbage, or an object that is no registered message
			broken = !socket.isClosed();
		}
		close();
	}

	/** Writes a message; writes to one connection don't interleave. */
	public void send(Message message) throws IOException {
		synchronized (out) {
			out.writeObject(message);
			out.reset();
			out.flush();
		}
	}

	/** The next message received, waiting up to timeoutMillis for it, or null. */
	public Message poll(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public SocketAddress getAddress() {
		return socket.getRemoteSocketAddress();
	}

	public boolean isConnected() {
		return !socket.isClosed();
	}

	/** Whether the other side broke the protocol. */
	public boolean isBroken() {
		return broken;
	}

	public long getLastReceived() {
		return lastReceived;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
