package info.helix.server.helper;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Opens a URL in the system's browser. Spring Boot runs headless, so java.awt.Desktop is not
 * available: the platform's opener is started instead.
 */
@Slf4j
public final class URLOpener {

    private URLOpener() {
    }

    public static void openURL(final String url) {
        final String os = System.getProperty("os.name").toLowerCase();
        final String[] command;
        if (os.contains("win")) {
            command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
        } else if (os.contains("mac")) {
            command = new String[] {"open", url};
        } else {
            command = new String[] {"xdg-open", url};
        }
        try {
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            log.error("Can not open the browser at {}: {}", url, e.getMessage());
        }
    }
}
