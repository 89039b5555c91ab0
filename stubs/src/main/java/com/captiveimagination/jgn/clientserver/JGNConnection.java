// Stand-in for the JGN network library: a client's connection as the server sees it.
package com.captiveimagination.jgn.clientserver;

public interface JGNConnection {
	short getPlayerId();

	boolean isConnected();
}
