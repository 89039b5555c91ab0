/*
 * Keeps the in-memory registry of connected players keyed by player id and pushes every change
 * outward. addOrChangePlayer and removePlayer update the map and then notify three consumers in
 * turn: the JGN server's web notification, each bot id known to the JGN server, and WebSocket
 * subscribers through SocketController. The JGN server is injected separately through setJgnServer
 * and must be set before any add, change, remove or bot message call. A master player id is held
 * next to the map and flags the matching player.
 */
package info.helix.server.service;

import Messages.BotUserDisconnectMessage;
import Messages.BotUserMessage;

import info.helix.server.dto.Player;
import info.helix.server.jgn.JgnServer;
import info.helix.server.websocket.SocketController;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PlayerService implements PlayerServiceInterface {
    /**
     * Set after construction through setJgnServer, not the constructor; every add, remove and bot
     * send dereferences it.
     */
    private JgnServer jgnServer;
    private final SocketController socketController;

    protected PlayerService(SocketController socketController) {
        this.socketController = socketController;
    }

    /**
     * Id of the player to flag as master; it is compared on each addOrChangePlayer call, so a
     * change takes effect on that player's next call.
     */
    private short masterPlayer = Player.SERVER_PLAYER_ID;
    private final Map<Short, Player> playerMap = new ConcurrentHashMap<>();

    @Override
    public synchronized boolean addOrChangePlayer(Player player) {
        Player pl = playerMap.get(player.getPlayerId());
        boolean save = false;
        boolean isNew = false;
        if (pl == null) { //add player
            save = true;
            pl = player;
            isNew = true;
            pl.setLastUpdate(System.currentTimeMillis());
            player.setOnline(true);
            log.debug("Add Player {} ({}) Model {} to playerMap", player.getName(), player.getPlayerId(), player.getHelicopter());
        } else if (!player.equals(pl)) {
            log.debug("Change Player {} ({}) Model {} to playerMap", player.getName(), player.getPlayerId(), player.getHelicopter());
            pl.setClientAddress(player.getClientAddress());
            pl.setHelicopter(player.getHelicopter());
            save = true;
            player.setOnline(true);
        }
        // The master check runs for new, changed and unchanged players alike, so a call for the
        // master id always saves and broadcasts.
        if (masterPlayer == pl.getPlayerId()) {
            pl.setMaster(true);
            save = true;
        }
        // The map is written before the three notifications go out.
        if (save) {
            playerMap.put(pl.getPlayerId(), pl);
            jgnServer.updateWebNotification();
            sendPlayerMessageToBot(pl);
            socketController.send(pl);
        }
        return isNew;
    }

    @Override
    public void sendPlayerMessageToBot(Player player) {
        BotUserMessage botUserMessage = new BotUserMessage(player.getName(), player.getHelicopter() , player.getDiscordId(), player.getPlayerId(), player.isOnline());
        // The same message object is sent once per bot id; an empty bot set sends nothing.
        for (Short botId : jgnServer.getBotIdSet()) {
            jgnServer.getServer().sendToPlayer(botUserMessage, botId);
        }
    }

    @Override
    public void setJgnServer(JgnServer jgnServer) {
        this.jgnServer = jgnServer;
    }

    public void sendPlayerDisconnectMessageToBot(Player player) {
        BotUserDisconnectMessage botUserDisconnectMessage = new BotUserDisconnectMessage(player.getName() , player.getDiscordId(), player.getPlayerId());
        for (Short botId : jgnServer.getBotIdSet()) {
            jgnServer.getServer().sendToPlayer(botUserDisconnectMessage, botId);
        }
    }


    @Override
    public Player getPlayer(short playerId) throws PlayerNotFoundException {
        Player player = playerMap.get(playerId);
        if (player == null) {
            throw new PlayerNotFoundException(playerId);
        }
        return player;
    }

    @Override
    public Set<Player> getPlayers() {
        // Returns a new set, so callers can modify it without touching the map, though its
        // elements are the stored Player instances.
        return new HashSet<>(playerMap.values());
    }


    @Override
    public void removePlayer(short playerId) {
        Player player = playerMap.get(playerId);
        if (player != null) {
            // Marked offline before removal, so the disconnect and WebSocket messages carry the
            // offline state; an unknown id does nothing.
            player.setOnline(false);
            log.debug("removePlayer {} {} from playerMap", playerId, player.getName());
            playerMap.remove(playerId);
            sendPlayerDisconnectMessageToBot(player);
            jgnServer.updateWebNotification();
            socketController.send(player);
        }
    }

    @Override
    public void setMasterPlayer(short masterPlayer) {
        this.masterPlayer = masterPlayer;
    }

    @Override
    public short getMasterPlayer() {
        return masterPlayer;
    }
}
