/*
 * Maps the scene type strings "SkyBox" and "Scene3D" to constants. get matches case-sensitively
 * and returns empty for unknown or null input.
 */
package info.helix.server.dto;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SceneType {
    SKYBOX("SkyBox"),
    SCENE3D("Scene3D");

    private String type;

    public static Optional<SceneType> get(String type) {
        return Arrays.stream(values())
                .filter(env -> env.type.equals(type))
                .findFirst();
    }
}
