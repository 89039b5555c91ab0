/*
 * At startup, collects every IPv4 address and every IPv6 address with scope id 0 from all network
 * interfaces, skipping loopback ones, and keeps them as devices sorted by interface name.
 * Addresses are logged while they are read, and the final list is logged once more at the end.
 */
package info.helix.server.service;

import info.helix.server.dto.NetworkDevice;

import jakarta.annotation.PostConstruct;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class NetworkInterfaceService {

    @Getter
    private List<NetworkDevice> networkDevices = new ArrayList<>();

    @PostConstruct
    public void init() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(networkInterfaces)) {
                log.debug("Display name: {}", netint.getDisplayName());
                log.debug("Name: {}", netint.getName());
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    if (inetAddress instanceof Inet6Address inet6Address) {
                        log.debug("Inet6Address Scoped: {}", inet6Address.getScopeId());
                        // IPv6 addresses with a nonzero scope id are skipped; only those with
                        // scope id 0 are kept.
                        if (inet6Address.getScopeId() == 0) {
                            log.debug("Inet6Address: {}", inetAddress);
                            addNetworkDevice(netint.getName(), inetAddress);

                        }
                    } else {
                        log.debug("InetAddress: {}", inetAddress);
                        addNetworkDevice(netint.getName(), inetAddress);
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the stack trace is printed and the devices found so far remain in the
            // list.
            e.printStackTrace();
        }
        for (NetworkDevice networkDevice : getNetworkDevices()) {
            log.debug("Device: {} / {}", networkDevice.getName(), networkDevice.getInetAddress().getHostAddress());
        }
    }

    private void addNetworkDevice(String name, InetAddress inetAddress) {
        // Loopback is found by these two exact address texts or by the interface name lo; any
        // address on an interface named lo is skipped.
        if (inetAddress.getHostAddress().equals("127.0.0.1") ||
                inetAddress.getHostAddress().equals("0:0:0:0:0:0:0:1") || name.equals("lo")) {
            log.debug("Ignore loopback device: {}", name);
            return;
        }
        networkDevices.add(new NetworkDevice(name, inetAddress));
        // Each add builds a new sorted list and replaces the field, so a list already taken from
        // the getter does not see later adds. The sort is stable, so one interface's addresses
        // keep their read order.
        networkDevices = networkDevices.stream().sorted(Comparator.comparing(NetworkDevice::getName)).collect(Collectors.toList());
    }
}
