/*
 * Flight copies the derived name and category out of its FlightDetails, so flights can be sorted
 * by name and grouped by category.
 */
package info.helix.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class Flight implements Comparable<Flight> {
    private String name;
    private FlightDetails flightDetails;
    private String category;
    /**
     * Kept out of JSON; toFlight leaves it at 0.
     */
    @JsonIgnore
    private long flightNo;

    public static Flight toFlight(final FlightDetails currentFly) {
        final Flight flight = new Flight();
        flight.setFlightDetails(currentFly);
        flight.setCategory(currentFly.getCategory());
        flight.setName(currentFly.getName());
        return flight;
    }

    @Override
    public int compareTo(@NotNull Flight o) {
        // Both names must be non-null; order is String's case-sensitive lexicographic order.
        return name.compareTo(o.name);
    }
}
