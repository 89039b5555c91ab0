package info.helix.server.helper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the session report to the update URL asks for: the session is added or changed, or removed.
 */
@Getter
@AllArgsConstructor
public enum Command {
    UPDATE("update"),
    DELETE("delete");

    private final String command;
}
