// Stand-in for one of the game's network messages (the game's classes can't be had): the scene that is flown.
// Compared by value.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class SceneDescriptionMessage extends Message {
	private String environmentFile;
	private String environmentType;
	private String[] utilityFile;
	private String[] utilityType;
}
