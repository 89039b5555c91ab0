/*
 * Current flight being played plus the number of queued flights.
 */
package info.helix.server.dto;

import lombok.Data;

@Data
public class FlyState {
    private Flight currentPlayedFly;
    private int queuedFlyCount;
}
