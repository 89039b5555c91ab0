// Stand-in for the JGN network library: a full message queue. This stand-in writes at once, so it is
// not thrown here.
package com.captiveimagination.jgn.queue;

public class QueueFullException extends RuntimeException {
	public QueueFullException(String message) {
		super(message);
	}
}
