/*
 * Spring component holding server settings, with appVersion and versionStr injected from
 * properties. JSON output hides passwords and internal switches. The version number parts are
 * derived from appVersion on each getter call rather than stored.
 */
package info.helix.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.InetAddress;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class ServerInformation {
    @JsonIgnore
    private String password; // Server access
    @JsonIgnore
    private String clientPW; // client access
    private String scenario;
    private String session;
    private int port;
    private int publishPort;
    private boolean local;
    private String type;
    private String domain;
    @Value("${info.build.version}")
    @JsonIgnore
    private String appVersion;
    @JsonIgnore
    private boolean enableShutdownController = false;
    @JsonIgnore
    private boolean disableBanService = false;
    @JsonIgnore
    private boolean scheduleFlights;
    @JsonIgnore
    private long cycleSleepTime;
    @Value("${versionStr}")
    @JsonIgnore
    @Setter(AccessLevel.NONE)
    private String versionStr;
    private boolean fixScene;
    private InetAddress serverAddress;
    @JsonIgnore
    private String serverPassword;


    /**
     * Splits appVersion on dots, so "1.4.2" becomes {1, 4, 2}. Any value without exactly three
     * parts, such as "1.4", yields {0, 0, 0}. A non-numeric part, as in "1.4.2-rc", throws
     * NumberFormatException.
     */
    private int[] splitVersion() {
        if (appVersion.contains(".")) {
            String[] split = appVersion.split("\\.");
            if (split.length == 3) {
                return new int[]{Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])};
            }
        }
        return new int[]{0, 0, 0};
    }

    @JsonIgnore
    public int getVersion() {
        return splitVersion()[0];
    }

    @JsonIgnore
    public int getSubVersion() {
        return splitVersion()[1];
    }

    @JsonIgnore
    public int getRevision() {
        return splitVersion()[2];
    }
}
