// Stand-in for one of the game's network messages (the game's classes can't be had): a player with its
// helicopter. id -99 asks the server for the connection's id.
package Messages;

import com.captiveimagination.jgn.message.Message;

import java.net.InetAddress;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PlayerAndHelicopterDescriptionMessage extends Message {
	@Getter(AccessLevel.NONE)
	public short id;
	private final String playerName;
	private final String osName;
	private final InetAddress inetAddress;
	private final int port;
	private final String helicopterPath;
	private final String password;
	private final int version;
	private final int subversion;
	private final int revision;
}
