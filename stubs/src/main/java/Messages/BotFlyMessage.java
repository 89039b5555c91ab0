// Stand-in for one of the game's network messages (the game's classes can't be had): a bot asks for a flight to
// be played.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BotFlyMessage extends Message {
	private final String flyUrl;
	private final String helicopter;
	private final boolean autoplay;
}
