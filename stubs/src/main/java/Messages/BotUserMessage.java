// Stand-in for one of the game's network messages (the game's classes can't be had): tells a bot of a player.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BotUserMessage extends Message {
	private final String name;
	private final String helicopter;
	private final long discordId;
	private final short userId;
	private final boolean online;
}
