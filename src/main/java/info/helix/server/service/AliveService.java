/*
 * Every 2 seconds, after a 5-second start delay, checks each player from the player service
 * against two silence limits measured from its last update. A player silent for over 60 seconds is
 * reported to the JGN server as not responding. A player silent for over 5 seconds, or not sent an
 * alive message for over 5 seconds, gets a still-alive message, and its send time is stored so the
 * next message waits at least 5 seconds. Separately, a player whose fail count has reached 30 is
 * reported as not responding.
 */
package info.helix.server.service;

import info.helix.server.jgn.JgnServer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AliveService {

    /**
     * Alive message is sent after this time if player does not respond.
     */
    public static final int SEND_WAIT = 5000;

    /**
     * Player is declared as dead if it does not responds within this time.
     */
    public static final int CERTIFIED_WAIT = 55000;

    private static final int FIXEDRATE = 2000;

    private static final int INITIALDELAY = 5000;

    public static final int MAX_FAILED_MESSAGES = 30;
    private final PlayerService playerService;
    private final JgnServer jgnServer;


    protected AliveService(PlayerService playerService, JgnServer jgnServer) {
        this.playerService = playerService;
        this.jgnServer = jgnServer;
    }

    @Scheduled(fixedRate = FIXEDRATE, initialDelay = INITIALDELAY)
    private void checkAlive() {

        long currentTime = System.currentTimeMillis();
        long sendMillis = currentTime - SEND_WAIT;
        // The two waits are added, so the limit is 60 seconds: with currentTime 100000, sendMillis
        // is 95000 and certifiedMillis is 40000.
        long certifiedMillis = currentTime - CERTIFIED_WAIT - SEND_WAIT;

        playerService.getPlayers().forEach(player -> {
            long lastUpdate = player.getLastUpdate();
            log.debug("Check Player {} for alive lastUpdate={}, currentTime={}, lastSyncSend={}, sendMillis={}, lastUpdate < sendMillis={}, lastSyncSend < sendMillis={}",
                    player.getPlayerId(),
                    lastUpdate,
                    currentTime,
                    player.getLastSyncSend(),
                    sendMillis,
                    lastUpdate < sendMillis,
                    player.getLastSyncSend() < sendMillis
                    );
            // A lastUpdate of 0 or less skips both time checks, so such a player is judged only by
            // its fail count below.
            if (lastUpdate > 0) {
                // This check comes first, so a player past the 60-second limit is only reported
                // and not sent an alive message in the same pass.
                if (lastUpdate < certifiedMillis) {
                    jgnServer.playerDoesNotRespond(player.getPlayerId());
                } else if (lastUpdate < sendMillis || player.getLastSyncSend() < sendMillis) {
                    jgnServer.sendStillAliveMessage(player.getPlayerId());
                    player.setLastSyncSend(currentTime);
                }
            }
            // This runs whatever lastUpdate holds, so one pass can report the same player twice,
            // once for silence and once for its fail count.
            if (player.getFailCount() >= MAX_FAILED_MESSAGES) {
                log.info("Player fail count {} matched limit. Player does not response!", player.getFailCount());
                jgnServer.playerDoesNotRespond(player.getPlayerId());
            }
        });
    }
}
