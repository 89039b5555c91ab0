// Stand-in for the JGN network library: its 2D synchronization message, sent here without content.
package com.captiveimagination.jgn.synchronization.message;

import com.captiveimagination.jgn.message.Message;

public class Synchronize2DMessage extends Message {
}
