// Stand-in for one of the game's network messages (the game's classes can't be had): asks for the description of
// player fromWhichPlayer (-2 all, -1 the server) for player to.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SendPlayerInformationMessage extends Message {
	private final short fromWhichPlayer;
	private final short to;
}
