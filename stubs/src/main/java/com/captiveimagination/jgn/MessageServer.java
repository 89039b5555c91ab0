// Stand-in for the JGN network library: what its TCP and UDP servers share.
package com.captiveimagination.jgn;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class MessageServer {
	/** A connection silent for longer than this (ms) is dropped. */
	private long connectionTimeout;
	/** null switches banning off. */
	private IpBanService ipBanService = new IpBanService();

	public abstract void close() throws IOException;
}
