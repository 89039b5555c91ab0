/*
 * Provides login endpoints: a session check, a lookup of the anonymous credentials, and
 * username/password login. Login first checks the credentials with the authentication manager,
 * which gives specific 400 messages, then replaces any existing login on the request through the
 * servlet API.
 */
package info.helix.server.controller;

import info.helix.server.dto.LoginDto;
import info.helix.server.dto.Scene;
import info.helix.server.dto.ServerInformation;
import info.helix.server.service.PlayerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import javax.security.sasl.AuthenticationException;

import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1/user")
public class UserController {

	private PlayerService playerService;
	private ServerInformation serverInformation;

	private Scene scene;

	private AuthenticationManager authenticationManager;

	protected UserController(PlayerService playerService,
							 ServerInformation serverInformation,
							 Scene scene,
							 AuthenticationManager authenticationManager) {
		this.playerService = playerService;
		this.serverInformation = serverInformation;
		this.scene = scene;
		this.authenticationManager = authenticationManager;
	}

	@Operation(summary = "Check the authenticated user")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@PostMapping("/check")
	public ResponseEntity<String> check() {
		return ResponseEntity.ok("OK");
	}

	@Operation(summary = "Get the users password for automatic login")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "Successfully delivered"))
	@GetMapping("/checkAnonymous")
	public ResponseEntity<LoginDto> checkAnonymous() {
		// The security chain leaves this path open to everyone; it returns the fixed username with
		// the client password from server information.
		return ResponseEntity.ok(new LoginDto("helix", serverInformation.getClientPW()));
	}

	@Operation(summary = "Authenticate the user")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "Successfully authenticated"),
					@ApiResponse(responseCode = "400", description = "Invalid authentication data")})
	@PostMapping("/authenticate")
	public ResponseEntity<String> authenticate(@RequestBody LoginDto loginDto, HttpServletRequest request) throws AuthenticationException {
		// A missing username or password throws NullPointerException before any authentication
		// attempt.
		Objects.requireNonNull(loginDto.username());
		Objects.requireNonNull(loginDto.password());

		try {
			// A disabled account or wrong credentials give 400 with the exception message; other
			// authentication failures propagate out of the method.
			authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(loginDto.username(), loginDto.password()));
		} catch (DisabledException e) {
			return ResponseEntity.badRequest().body(e.getMessage());
		} catch (BadCredentialsException e) {
			return ResponseEntity.badRequest().body(e.getMessage());
		}

		try {
			// Clears any earlier login so the new credentials replace it; a failure here is
			// ignored.
			request.logout();
		} catch (ServletException e) {
			//NOP
		}
		try {
			// Sets up the login on the request through the servlet API; if this fails, the caller
			// also gets 400 with the message.
			request.login(loginDto.username(), loginDto.password());
		} catch (ServletException e) {
			return ResponseEntity.badRequest().body(e.getMessage());
		}

		return ResponseEntity.ok("Login OK");
	}

}
