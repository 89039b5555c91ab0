// Stand-in for one of the game's network messages (the game's classes can't be had): asks a player for its
// description.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SendYourInformationMessage extends Message {
	private final short fromWhichPlayer;
}
