// Stand-in for one of the game's network messages (the game's classes can't be had): asks a silent player to
// answer; certified, so the player's network library answers it.
package Messages;

import com.captiveimagination.jgn.message.CertifiedMessage;
import com.captiveimagination.jgn.message.Message;

import lombok.Setter;

@Setter
public class StillAliveMessage extends Message implements CertifiedMessage {
	private short whoShouldBeAlive;
}
