/*
 * Pairs a scene type string with its scene names. Sorting orders entries alphabetically by type.
 */
package info.helix.server.dto;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class Scenes implements Comparable<Scenes> {
    private String type;
    private String[] names;


    @Override
    public int compareTo(@NotNull Scenes o) {
        // A null type on either side throws NullPointerException.
        return type.compareTo(o.type);
    }
}
