// Stand-in for the JGN network library: a player leaves.
package com.captiveimagination.jgn.message;

public class DisconnectMessage extends Message {
	private String reason;

	public String getReason() {
		return reason;
	}
}
