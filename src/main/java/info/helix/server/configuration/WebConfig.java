/*
 * Builds the web security setup: one filter chain that leaves the login, state, websocket,
 * documentation and static paths open and requires authentication for everything else, with
 * cookie-based CSRF tokens, CORS limited to a configured origin list, and a logout endpoint that
 * answers with a bare status. Login uses the authentication manager and BCrypt encoder beans
 * exposed here, and user lookups go to the injected user details service. Allowed origins come
 * from the AllowedOrigins property and are read when the CORS source bean is created.
 */
package info.helix.server.configuration;

import info.helix.server.security.CustomUserDetailService;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.ForwardedHeaderFilter;

@Configuration
@EnableWebSecurity
@Slf4j
public class WebConfig {

	/**
	 * Spring splits a comma-separated property value into this array, so "a,b" gives two origins;
	 * startup fails if the property is absent.
	 */
	@Value("${AllowedOrigins}")
	private String[] allowedOrigins;
	@Autowired
	private CustomUserDetailService userDetailsService;
	/**
	 * Matches this exact path with the POST method only, and is used to let the login POST through
	 * without a CSRF token.
	 */
	private RegexRequestMatcher unprotectedMatcher = new RegexRequestMatcher("/heli-x-server/v1/user/authenticate", HttpMethod.POST.name());

	@Bean
	public ForwardedHeaderFilter forwardedHeaderFilter() {
		return new ForwardedHeaderFilter();
	}

	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
		return authenticationConfiguration.getAuthenticationManager();
	}

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {

		http
			.cors(Customizer.withDefaults())
			.authorizeHttpRequests(requests -> requests
					.requestMatchers("/swagger-ui/**",
							"/v3/**",
							"/heli-x-server/v1/state/**",
							"/heli-x-server/v1/ws/**",
							"/heli-x-server/v1/user/authenticate",
							"/heli-x-server/v1/user/checkAnonymous",
							"/static/**",
							"/ws/**",
							"/*")
					.permitAll())
			.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
			.httpBasic(httpBasic -> httpBasic.disable())
			.csrf(csrf -> csrf.csrfTokenRepository(getCsrfTokenRepository())
					.csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler())
					.ignoringRequestMatchers(unprotectedMatcher))
			.addFilterAfter(new CookieCsrfFilter(), BasicAuthenticationFilter.class)
			.userDetailsService(userDetailsService)
			.logout(logout -> logout.logoutUrl("/heli-x-server/v1/logout")
					.logoutSuccessHandler((request, response, authentication) -> response.setStatus(200))
					.invalidateHttpSession(true)
					.deleteCookies("JSESSIONID"));

		return http.build();
	}

	/**
	 * HttpOnly is off so browser scripts can read the token cookie and echo it in a header, and
	 * path "/" makes the cookie visible on every path.
	 */
	private CsrfTokenRepository getCsrfTokenRepository(){
		CookieCsrfTokenRepository tokenRepository = CookieCsrfTokenRepository
				.withHttpOnlyFalse();
		tokenRepository.setCookiePath("/");
		return tokenRepository;
	}

	@Bean
	CorsConfigurationSource corsConfigurationSource() {
		log.info("AllowedOrigins: " + Arrays.toString(allowedOrigins));
		CorsConfiguration configuration = new CorsConfiguration();
		configuration.setAllowedOrigins(Arrays.stream(allowedOrigins).toList());
		configuration.setAllowedHeaders(List.of("*"));
		configuration.setAllowedMethods(List.of( "GET", "POST", "PUT", "DELETE", "OPTIONS"));
		// Because credentials are allowed, origins must be listed exactly; Spring rejects "*" as
		// an allowed origin when credentials are on.
		configuration.setAllowCredentials(true);
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", configuration);
		return source;
	}

	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

}
