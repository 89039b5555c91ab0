// Stand-in for the JGN network library: told when a client connects or its connection is dropped.
package com.captiveimagination.jgn.clientserver;

public interface JGNConnectionListener {
	void connected(JGNConnection connection);

	void disconnected(JGNConnection connection);
}
