/*
 * Named network address whose toString prints the name, a slash and the numeric host address, so
 * inetAddress must be non-null.
 */
package info.helix.server.dto;

import java.net.InetAddress;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NetworkDevice {
    private String name;
    private InetAddress inetAddress;

    @Override
    public String toString() {
        return name + "/" + inetAddress.getHostAddress();
    }
}
