/*
 * Named group of flights, sorted by name in case-sensitive order; names must be non-null.
 */
package info.helix.server.dto;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class FlightCategory implements Comparable<FlightCategory> {
    private String name;
    private Flight[] flights;


    @Override
    public int compareTo(@NotNull FlightCategory o) {
        return name.compareTo(o.name);
    }
}
