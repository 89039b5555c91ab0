/*
 * Looks up the CSRF token that an earlier filter stored on the request, reads its value if there
 * is one, and always passes the request on down the chain.
 */
package info.helix.server.configuration;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Loads the request's CSRF token, so that the XSRF-TOKEN cookie goes out with every response.
 */
public class CookieCsrfFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		final CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
		if (csrfToken != null) {
			// The returned value is dropped on purpose: the call itself is what loads a deferred
			// token.
			csrfToken.getToken();
		}
		filterChain.doFilter(request, response);
	}
}
