// Stand-in for the JGN network library: told of the messages that a server receives and sends.
package com.captiveimagination.jgn.event;

import com.captiveimagination.jgn.message.Message;

public interface MessageListener {
	void messageReceived(Message message);

	void messageSent(Message message);

	/** A certified message that its receiver acknowledged, with the receiver as its player id. */
	void messageCertified(Message message);

	/** A message that could not be written, with the player it was meant for as its player id. */
	void messageFailed(Message message);
}
