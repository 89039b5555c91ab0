// Stand-in for one of the game's network messages (the game's classes can't be had): its sender is a bot.
package Messages;

import com.captiveimagination.jgn.message.Message;

public class BotMessage extends Message {
}
