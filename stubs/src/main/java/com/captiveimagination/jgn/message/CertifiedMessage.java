// Stand-in for the JGN network library: marks a message that its receiver's library acknowledges.
package com.captiveimagination.jgn.message;

public interface CertifiedMessage {
}
