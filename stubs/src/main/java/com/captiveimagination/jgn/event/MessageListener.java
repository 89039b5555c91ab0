// Stand-in for the JGN network library: told of the messages that a server receives and sends.
package com.captiveimagination.jgn.event;

import com.captiveimagination.jgn.message.Message;

public interface MessageListener {
	void messageReceived(Message message);

	void messageSent(Message message);

	/** Not called by this stand-in, which has no acknowledged messages. */
	void messageCertified(Message message);

	/** A message that could not be written, with the player it was meant for as its player id. */
	void messageFailed(Message message);
}
