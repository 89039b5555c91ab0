// Stand-in for the JGN network library (not served by any reachable registry): registration of the
// message classes and the thread that runs a server. It carries every message over TCP as a
// serialized Java object.
package com.captiveimagination.jgn;

import com.captiveimagination.jgn.clientserver.JGNServer;
import com.captiveimagination.jgn.message.Message;

import java.io.ObjectInputFilter;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class JGN {
	private static final Set<Class<?>> registered = ConcurrentHashMap.newKeySet();

	private JGN() {
	}

	/** Registers a message class; only registered classes and JGN's own messages are read. */
	public static void register(Class<? extends Message> messageClass) {
		registered.add(messageClass);
	}

	/** Creates (without starting) the thread that updates the server every cycleSleepTime ms until it is closed. */
	public static Thread createThread(long cycleSleepTime, JGNServer server) {
		final Thread thread = new Thread(() -> {
			try {
				while (server.isAlive()) {
					server.update();
					Thread.sleep(cycleSleepTime);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "JGN server");
		thread.setDaemon(true);
		return thread;
	}

	/** The filter of the server's streams: registered messages, JGN's own, and the types of their fields. */
	static ObjectInputFilter.Status check(ObjectInputFilter.FilterInfo info) {
		Class<?> type = info.serialClass();
		if (type == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		while (type.isArray()) {
			type = type.getComponentType();
		}
		final boolean allowed = type.isPrimitive() || type == String.class || InetAddress.class.isAssignableFrom(type)
				|| registered.contains(type)
				|| Message.class.isAssignableFrom(type) && type.getName().startsWith("com.captiveimagination.jgn.");
		return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	}
}
