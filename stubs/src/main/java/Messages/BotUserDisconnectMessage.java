// Stand-in for one of the game's network messages (the game's classes can't be had): tells a bot that a player
// left.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BotUserDisconnectMessage extends Message {
	private final String name;
	private final long discordId;
	private final short userId;
}
