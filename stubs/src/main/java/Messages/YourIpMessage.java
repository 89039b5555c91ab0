// Stand-in for one of the game's network messages (the game's classes can't be had): a client's own address;
// port -999 makes it the master.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class YourIpMessage extends Message {
	private final int port;
	private final String ipName;
}
