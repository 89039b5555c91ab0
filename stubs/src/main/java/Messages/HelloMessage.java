// Stand-in for one of the game's network messages (the game's classes can't be had): the answer to a wrong
// session password.
package Messages;

import com.captiveimagination.jgn.message.Message;

public class HelloMessage extends Message {
}
