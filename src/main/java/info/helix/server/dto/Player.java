/*
 * Builds a player record from an incoming PlayerAndHelicopterDescriptionMessage, and toPAHDM turns
 * it back into one. The constructor splits a combined player name into a display name and
 * discordId, then copies the connection, version and password fields straight across. Counters and
 * flags such as failCount and lastSyncSend start at their defaults and are only changed through
 * the Lombok setters or incrementFailedCount. JSON output keeps only id, name, helicopter and
 * online, which are also the only fields used by equals and hashCode.
 */
package info.helix.server.dto;

import Messages.PlayerAndHelicopterDescriptionMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.InetAddress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Player {
    public static final short SERVER_PLAYER_ID = -1;
    private static final String SPLIT_STR = "|#|";
    @EqualsAndHashCode.Include
    private short playerId = -99;
    @EqualsAndHashCode.Include
    private String name = "";
    @JsonIgnore
    private InetAddress clientAddress;
    @JsonIgnore
    private int port;
    @EqualsAndHashCode.Include
    private String helicopter = "";
    @JsonIgnore
    private int revision;
    @JsonIgnore
    private int subversion;
    @JsonIgnore
    private int version;
    @JsonIgnore
    private String osName;
    @JsonIgnore
    @ToString.Exclude
    private String password;
    @JsonIgnore
    private long lastUpdate = 0;
    @JsonIgnore
    private int failCount = 0;
    @JsonIgnore
    private boolean sendWelcome = false;
    @JsonIgnore
    private boolean master = false;
    @JsonIgnore
    private long lastSyncSend = 0;
    @JsonIgnore
    private long discordId;
    /**
     * Because online is part of equality, the same player compares unequal once this flag changes.
     */
    @EqualsAndHashCode.Include
    private boolean online;

    public Player(PlayerAndHelicopterDescriptionMessage phdm) {
        playerId = phdm.id;
        // For example, 'pilot|#|42' gives name 'pilot' and discordId 42. A non-numeric suffix
        // keeps the name and leaves discordId at 0. 'pilot|#|' yields one part, since split drops
        // trailing empties, so name stays empty.
        if (phdm.getPlayerName().contains(SPLIT_STR)) {
            String[] split = phdm.getPlayerName().split("\\|#\\|");
            if (split.length == 2) {
                name = split[0];
                try {
                    discordId = Long.parseLong(split[1]);
                } catch (NumberFormatException numberFormatException) {
                    log.error("{} not a valid discord. Ignored!", split[1]);
                }
            } else {
                log.error("User Name as invalid name {}", phdm.getPlayerName());
            }
        } else {
            name = phdm.getPlayerName();
        }
        clientAddress = phdm.getInetAddress();
        port = phdm.getPort();
        helicopter = phdm.getHelicopterPath();
        revision = phdm.getRevision();
        subversion = phdm.getSubversion();
        version = phdm.getVersion();
        osName = phdm.getOsName();
        password = phdm.getPassword();
    }

    public PlayerAndHelicopterDescriptionMessage toPAHDM() {
        // The name goes back without the discordId suffix.
        PlayerAndHelicopterDescriptionMessage pahdm = new PlayerAndHelicopterDescriptionMessage(playerId, name, osName, clientAddress, port, helicopter, password, version, subversion, revision);
        pahdm.setPlayerId(playerId);
        return pahdm;
    }

    public void incrementFailedCount() {
        failCount++;
    }
}
