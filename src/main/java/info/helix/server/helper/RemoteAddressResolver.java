/*
 * Finds the machine's externally visible IP address by querying the configured resolver URLs one
 * after another. It returns the response body of the first one that answers. If none answers, it
 * logs the failure and returns 127.0.0.1.
 */
package info.helix.server.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Resolves the remote address
 */
@Slf4j
@Service
public class RemoteAddressResolver {

	@Value("${versionStr}")
	private String versionStr;
	
	/**
	 * A comma-separated property value is bound as an array, one entry per resolver pattern.
	 */
	@Value("${ipResolver.urls}")
	private String[] resolverUrls;
	
	public String getExternalIP() {
		try {
			if (resolverUrls != null) { 
				for (String resolver : resolverUrls) {
					// String.format puts versionStr into a placeholder in the pattern. A malformed
					// result jumps to the outer catch, which also skips any remaining resolvers.
					URL url = new URL(String.format(resolver, versionStr));
					log.debug("Get external IP from {}", url.toExternalForm());
					try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
						StringBuilder builder = new StringBuilder();
						String inputLine;
						// The lines are joined without separators, so a multi-line reply is
						// concatenated into one string.
						while ((inputLine = in.readLine()) != null) {
							builder.append(inputLine);
						}
						log.debug("Received IP: {}", builder);
						// The first reply is returned as it stands, even if it is empty.
						return builder.toString();
					} catch (IOException e) {
						// An I/O failure is only logged, and the loop moves on to the next
						// resolver.
						log.error("Can not resolve external IP from {}, reason: {}", url.getPath(), e.getMessage());
					}
				}
			}
		} catch (MalformedURLException e) {
			log.error("Can not receive remote address: {}", e.getMessage());
		}
		log.error("Can not resolve external ip set to loopback device!");
		return "127.0.0.1";
	}
}
