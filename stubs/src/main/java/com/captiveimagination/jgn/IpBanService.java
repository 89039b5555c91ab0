// Stand-in for the JGN network library: the addresses banned for breaking the protocol.
package com.captiveimagination.jgn;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpBanService {
	private final Map<String, LocalDateTime> bannedIPs = new ConcurrentHashMap<>();

	public void banIP(String address) {
		bannedIPs.put(address, LocalDateTime.now());
	}

	public void unbanIP(String address) {
		bannedIPs.remove(address);
	}

	public boolean isBanned(String address) {
		return bannedIPs.containsKey(address);
	}

	/** Address and time of each ban. */
	public Map<String, LocalDateTime> getBannedIPs() {
		return bannedIPs;
	}
}
