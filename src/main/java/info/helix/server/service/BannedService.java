/*
 * Every 2 seconds, after a 5-second start delay, compares a hash of the JGN server's banned IPs
 * with the hash from the previous pass. When they differ, it converts the banned IPs to address
 * DTOs and pushes them to the socket controller.
 */
package info.helix.server.service;

import info.helix.server.dto.BanedAddress;
import info.helix.server.jgn.JgnServer;
import info.helix.server.websocket.SocketController;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BannedService {

    private static final int FIXEDRATE = 2000;

    private static final int INITIALDELAY = 5000;
    private final JgnServer jgnServer;
    private final SocketController socketController;

    /**
     * Hash of the banned-IP collection from the previous pass; only a change in this hash triggers
     * a send.
     */
    private int hashCode;

    BannedService(JgnServer jgnServer, SocketController socketController) {
        this.jgnServer = jgnServer;
        this.socketController = socketController;
    }

    @Scheduled(fixedRate = FIXEDRATE, initialDelay = INITIALDELAY)
    private void checkBannedChanges(){
        // Nothing is checked or sent until the JGN server exists, nor without a ban service.
        if(jgnServer.getServer() != null && jgnServer.getServer().getIpBanService() != null) {
            // Equal hashes are taken as no change, so a changed collection whose hash happens to
            // match the old one is not sent.
            if (hashCode != Objects.hash(jgnServer.getServer().getIpBanService().getBannedIPs())) {
                    log.debug("Banned IPs changed");
                    List<BanedAddress> banedAddresses = BanedAddress.getBanedAddresses(jgnServer.getServer().getIpBanService().getBannedIPs());
                    socketController.sendBanned(banedAddresses);
            }
            // The hash is stored after any send and on every pass, so each change is pushed once
            // and not again until the collection changes.
            hashCode = Objects.hash(jgnServer.getServer().getIpBanService().getBannedIPs());
        }
    }
}
