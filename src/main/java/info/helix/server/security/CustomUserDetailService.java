/*
 * Supplies Spring Security with a single account: every username lookup yields the user "helix",
 * whose password comes from the injected server information and whose only authority is ROLE_USER.
 */
package info.helix.server.security;

import info.helix.server.dto.ServerInformation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Manages user details with one global user.
 */
@Service
public class CustomUserDetailService implements UserDetailsService {

	@Autowired
	public CustomUserDetailService(final ServerInformation serverInformation) {
		this.serverInformation = serverInformation;
	}

	/**
	 * Set once by the constructor and read on every lookup.
	 */
	private ServerInformation serverInformation;

	/**
	 * Generates the one global {@link UserDetails} with username helix, the server password and user role.
	 */
	@Override
	public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {
		// The username argument is ignored, so any name resolves to "helix" and no
		// UsernameNotFoundException is thrown; the password is fetched per call rather than
		// cached.
		return User.withUsername("helix").password(serverInformation.getServerPassword()).authorities(new SimpleGrantedAuthority("ROLE_USER")).build();
	}
}
