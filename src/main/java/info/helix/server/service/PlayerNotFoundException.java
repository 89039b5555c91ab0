/*
 * Checked throwable whose toString names the missing player's id; it extends Throwable directly,
 * so catch (Exception) does not catch it.
 */
package info.helix.server.service;

public class PlayerNotFoundException extends Throwable {

    private final short playerId;

    public PlayerNotFoundException(short playerId) {
        this.playerId = playerId;

    }

    @Override
    public String toString() {
        return "Player with ID " + playerId + " not found!";
    }

}
