// Stand-in for one of the game's network messages (the game's classes can't be had): a chat line of a player.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class ChatMessage extends Message {
	@Setter
	private short playerID;
	private final String text;
}
