/*
 * Username and password pair used to log in.
 */
package info.helix.server.dto;

public record LoginDto(String username, String password) {
}
