/*
 * Holds a flight's settings, with the capitalised JSON keys bound to fields and the playback flags
 * kept out of JSON. Name and Category are computed from the flight path on every call, so they
 * follow any later change to that path.
 */
package info.helix.server.dto;

import Messages.BotFlyMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FlightDetails {
    @JsonProperty("Version")
    private String version;

    @JsonProperty("HelixRevision")
    private String helixRevision;

    /**
     * Typed as Object so Jackson accepts any JSON value here, whether text, object or array.
     */
    @JsonProperty("Comment")
    private Object comment;

    @JsonProperty("EnvironmentToLoad")
    private String environmentToLoad;

    @JsonProperty("HelicopterToLoad")
    private String helicopterToLoad;

    @JsonProperty("StartPosition")
    private String startPosition;

    @JsonProperty("Flight")
    private String flight;

    @JsonProperty("ObjectZoom")
    private int objectZoom;

    @JsonProperty("Author")
    private String author;

    @JsonProperty("WWW")
    private String www;

    /**
     * These three playback settings are never serialised.
     */
    @JsonIgnore
    private boolean repeatFlight;

    @JsonIgnore
    private boolean autoplay;

    @JsonIgnore
    private int waitTimeAfterPlayback = 0;

    /**
     * Only the path, helicopter and autoplay flag are set; every other field keeps its default of
     * null, 0 or false.
     */
    public static FlightDetails fromBotFlyMessage(final BotFlyMessage botFlyMessage) {
        final FlightDetails flightDetails = new FlightDetails();
        flightDetails.setFlight(botFlyMessage.getFlyUrl());
        flightDetails.setHelicopterToLoad(botFlyMessage.getHelicopter());
        flightDetails.setAutoplay(botFlyMessage.isAutoplay());
        return flightDetails;
    }

    // Name of the directory containing the flight file, or the whole path if it is too short
    @JsonProperty("Name")
    public String getName() {
        if (flight != null) {
            // For example, "a/b/c.json" splits into three parts, giving the name "b" and the
            // category "a".
            final String[] split = flight.split("/");
            if (split.length > 2) {
                return split[split.length - 2];
            }
        }
        return flight;
    }

    // Name of the directory two levels above the flight file, or the whole path if it is too short
    @JsonProperty("Category")
    public String getCategory() {
        if (flight != null) {
            final String[] split = flight.split("/");
            // With exactly three parts the category is the first segment, so a path with a leading
            // slash, such as "/x/y.json", gives an empty category.
            if (split.length > 2) {
                return split[split.length - 3];
            }
        }
        return flight;
    }
}
