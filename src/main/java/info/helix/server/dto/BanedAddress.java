/*
 * Turns a map of banned IP strings to ban times into a list of address and formatted-time records
 * for JSON output.
 */
package info.helix.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public record BanedAddress(String address, String dateTime) {

    @JsonIgnore
    @NotNull
    public static List<BanedAddress> getBanedAddresses(final Map<String, LocalDateTime> bannedIPs) {
        final List<BanedAddress> banedAddresses = new ArrayList<>();
        // Times render day-first with a 24-hour clock and seconds; the list follows the map's
        // iteration order.
        bannedIPs.forEach((ip, time) -> banedAddresses.add(new BanedAddress(ip, time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")))));

        return banedAddresses;
    }
}
