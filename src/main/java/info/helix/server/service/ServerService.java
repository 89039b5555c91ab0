/*
 * Derives a short name from the configured scenario path by keeping the text after the last slash.
 */
package info.helix.server.service;

import info.helix.server.dto.ServerInformation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerService {

	@Autowired
	private ServerInformation serverInformation;

	public String getScenarioName() {
		// For example, "x/y/z" gives "z", a trailing slash gives an empty string, and a value
		// without a slash is returned unchanged.
		if (serverInformation.getScenario().lastIndexOf('/') != -1) {
			return serverInformation.getScenario().substring(serverInformation.getScenario().lastIndexOf('/') + 1);
		} else {
			return serverInformation.getScenario();
		}
	}

}
