// Stand-in for the JGN network library: the acknowledgement of a certified message, sent back by the
// receiving client's library.
package com.captiveimagination.jgn.message;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class Receipt extends Message {
	/** The acknowledged message. */
	private final Message message;
}
