/*
 * Declares no handlers under its path; logout itself is handled at the security chain's logout
 * URL.
 */
package info.helix.server.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("heli-x-server/v1/server")
public class LogoutController {
}
