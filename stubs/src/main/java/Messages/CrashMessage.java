// Stand-in for one of the game's network messages (the game's classes can't be had): a crash.
package Messages;

import com.captiveimagination.jgn.message.Message;

public class CrashMessage extends Message {
}
