package info.helix.server.security;

import java.security.SecureRandom;

import org.apache.commons.text.RandomStringGenerator;

/**
 * Generates the backend password when none is given.
 */
public class RandomPasswordGenerator {

    private static final int LENGTH = 16;

    /** A random password of letters and digits. */
    public String generateCommonTextPassword() {
        final SecureRandom random = new SecureRandom();
        return new RandomStringGenerator.Builder()
                .withinRange(new char[][] {{'a', 'z'}, {'A', 'Z'}, {'0', '9'}})
                .usingRandom(random::nextInt)
                .get()
                .generate(LENGTH);
    }
}
