// Stand-in for one of the game's network messages (the game's classes can't be had): a player's chat line for a
// bot.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BotChatMessage extends Message {
	private final short playerID;
	private final String text;
}
