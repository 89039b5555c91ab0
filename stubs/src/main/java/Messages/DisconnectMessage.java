// Stand-in for one of the game's network messages (the game's classes can't be had): a player leaves.
package Messages;

public class DisconnectMessage extends com.captiveimagination.jgn.message.DisconnectMessage {
	public DisconnectMessage(short playerId) {
		setPlayerId(playerId);
	}
}
