/*
 * Holds the current wind and scene description messages, both created in the constructor, as one
 * Spring-managed instance shared by injection.
 */
package info.helix.server.dto;

import Messages.SceneDescriptionMessage;
import Messages.WindMessage;

import lombok.Data;
import lombok.ToString;

import org.springframework.stereotype.Service;

@Service
@Data
@ToString
public class Scene {
    private WindMessage windMessage;
    private SceneDescriptionMessage sceneDescriptionMessage; // Base information

    public Scene() {
        windMessage = new WindMessage();
        sceneDescriptionMessage = new SceneDescriptionMessage();
    }
}
