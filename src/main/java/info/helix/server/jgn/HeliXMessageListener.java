/*
 * Bridges the JGN game network to the server's player, scene, wind and flight services: connection
 * callbacks register players, messageReceived dispatches each incoming message by its concrete
 * type, and the private send helpers push state back to one client or all. A new connection gets
 * its IP message at once, the scene after one second and the full player roster after two. Many
 * handlers refresh the sender's liveness through timeUpdateResetFailedCount, while messageFailed
 * raises its failure count. The windMsg field remembers the last wind handed to sendWindMessage,
 * and the end of messageReceived rebroadcasts the wind whenever the scene's wind no longer matches
 * it.
 */
package info.helix.server.jgn;

import Messages.BotChatMessage;
import Messages.BotFlyMessage;
import Messages.BotMessage;
import Messages.ChatMessage;
import Messages.HelloMessage;
import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.RemoteStatusMessage21;
import Messages.SceneDescriptionMessage;
import Messages.SendPlayerInformationMessage;
import Messages.SendYourInformationMessage;
import Messages.WindMessage;
import Messages.YourIpMessage;

import com.captiveimagination.jgn.clientserver.JGNConnection;
import com.captiveimagination.jgn.clientserver.JGNConnectionListener;
import com.captiveimagination.jgn.clientserver.JGNDirectConnection;
import com.captiveimagination.jgn.event.MessageListener;
import com.captiveimagination.jgn.message.DisconnectMessage;
import com.captiveimagination.jgn.message.Message;

import info.helix.server.dto.FlightDetails;
import info.helix.server.dto.Player;
import info.helix.server.dto.ServerInformation;
import info.helix.server.dto.Wind;
import info.helix.server.service.FlyService;
import info.helix.server.service.PlayerNotFoundException;
import info.helix.server.service.ServerService;
import info.helix.server.websocket.SocketController;

import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HeliXMessageListener implements MessageListener, JGNConnectionListener {

    /**
     * Id the server uses for its own messages; sendWindMessage treats it, like any negative id, as
     * "send to everyone".
     */
    public static final short SERVER_ID = -1;

    private JgnServer jgnServer;

    private FlyService flyService;

    private ServerInformation serverInformation;

    private ServerService serverService;

    private SocketController socketController;

    /**
     * Last wind message scheduled for sending; stays null until sendWindMessage has run once,
     * which disables the check at the end of messageReceived.
     */
    private WindMessage windMsg;

    public HeliXMessageListener(JgnServer jgnServer, FlyService flyService, ServerInformation serverInformation,
            ServerService serverService, SocketController socketController) {
        this.jgnServer = jgnServer;
        this.flyService = flyService;
        this.serverInformation = serverInformation;
        this.serverService = serverService;
        this.socketController = socketController;
    }

    @Override
    public void connected(JGNConnection jgnConnection) {
        log.debug("connected: {}:{}", jgnConnection.getPlayerId(), jgnConnection.isConnected());
        final short id = jgnConnection.getPlayerId();

        // Only direct connections are handled; other connection types are accepted without getting
        // IP, scene or roster messages.
        if (jgnConnection instanceof JGNDirectConnection) {
            JGNDirectConnection connection = (JGNDirectConnection) jgnConnection;
            SocketAddress socketAddress = connection.getReliableClient().getAddress();
            String ip = socketAddress.toString();
            // Port and host come from the socket address text, taken to have the form
            // host/ip:port: the port is the text after the last colon and the IP is the text
            // between the first slash and the first colon.
            String portString = ip.substring(ip.lastIndexOf(':') + 1);
            int port = Integer.parseInt(portString);

            final String ipString = ip.substring(ip.indexOf("/") + 1, ip.indexOf(":"));
            log.debug("Connected player {}: {}:{}", id, ipString, port);

            // The first player to join a non-fixed scene while nobody is master becomes master and
            // gets -999 in place of its real port.
            if (!serverInformation.isFixScene()
                    && jgnServer.getPlayerService().getPlayers().stream().noneMatch(Player::isMaster)) {
                log.debug("Player {} is now master", id);
                jgnServer.getPlayerService().setMasterPlayer(id);
                sendIpInformation(id, ipString, -999);
            } else {
                sendIpInformation(id, ipString, port);
            }
            // The delays order the follow-up sends: the scene description goes out after one
            // second and the roster after two, so the client has its scene before player data
            // arrives.
            jgnServer.getScheduledExecutorService().schedule(() -> {
                sendSceneInformation(id);
            }, 1, TimeUnit.SECONDS);
            jgnServer.getScheduledExecutorService().schedule(() -> {
                sendPlayerInformationsFromAll(id);
            }, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public void disconnected(JGNConnection jgnConnection) {
        // Whether or not the player record is found, both the player and any bot id for this
        // connection are removed; the lookup only serves the log line.
        if (jgnConnection != null) {
            final short id = jgnConnection.getPlayerId();
            try {
                log.debug("disconnected: {} {} isConnected:{}", jgnConnection.getPlayerId(),
                        jgnServer.getPlayerService().getPlayer(jgnConnection.getPlayerId()).getName(),
                        jgnConnection.isConnected());
            } catch (PlayerNotFoundException e) {
                log.error("Player not found {}", jgnConnection.getPlayerId());
                if (jgnServer.getBotIdSet().contains(jgnConnection.getPlayerId())) {
                    log.debug("Player is a Bot!");
                }
            }
            jgnServer.getPlayerService().removePlayer(id);
            jgnServer.getBotIdSet().remove(jgnConnection.getPlayerId());
        }
    }

    @Override
    public void messageReceived(Message message) {
        if (message instanceof PlayerAndHelicopterDescriptionMessage) {
            PlayerAndHelicopterDescriptionMessage phdm = (PlayerAndHelicopterDescriptionMessage) message;
            log.debug("PlayerAndHelicopterDescriptionMessage: id {}, playerName {}, message.getPlayerId {}",
                    phdm.getPlayerId(), phdm.getPlayerName(), message.getPlayerId());

            // A description carrying the server's own id is dropped before any player state
            // changes.
            if (SERVER_ID == phdm.id) {
                log.debug("Received message from myself, so ignore it");
                return;
            }
            // An id of -99 is replaced by the sender's connection id, so the player is stored
            // under its real id.
            if (phdm.id == -99) {
                phdm.id = message.getPlayerId();
            }

            if (jgnServer != null) {
                // Descriptions addressed to one specific player are not processed here; only those
                // without a non-negative destination are registered and broadcast.
                if (phdm.getDestinationPlayerId() >= 0) {
                    return;
                }
            }

            // An empty server password disables the check; otherwise a mismatch answers the sender
            // with a HelloMessage and the player is not added.
            if (!serverInformation.getPassword().isEmpty()
                    && !serverInformation.getPassword().equals(phdm.getPassword())) {
                jgnServer.getServer().sendToPlayer(new HelloMessage(), phdm.id);
                return;
            }

            Player player = new Player(phdm);
            jgnServer.getPlayerService().addOrChangePlayer(player);

            // The broadcast is rebuilt from the stored Player rather than forwarding the received
            // message, so all clients get the server's view of the player.
            jgnServer.getServer().sendToAll(player.toPAHDM());

            timeUpdateResetFailedCount(phdm.id);
        } else if (message instanceof DisconnectMessage) {
            DisconnectMessage dim = (DisconnectMessage) message;

            if (dim.getPlayerId() != SERVER_ID) {
                log.debug("DisconnectMessage: {} {} {}", dim.getPlayerId(), dim.getReason(),
                        dim.getDestinationPlayerId());
                jgnServer.getPlayerService().removePlayer(dim.getPlayerId());
            }

        } else if (message instanceof SendPlayerInformationMessage) {
            SendPlayerInformationMessage spim = (SendPlayerInformationMessage) message;
            log.debug("SendPlayerInformationMessage from: {}, to {}", spim.getFromWhichPlayer(), spim.getTo());
            timeUpdateResetFailedCount(spim.getFromWhichPlayer());
            PlayerAndHelicopterDescriptionMessage phdm = null;

            // A sender id of -2 asks for the whole roster to be sent to the requester; any other
            // id selects one description.
            if (spim.getFromWhichPlayer() == -2) {
                sendPlayerInformationsFromAll(spim.getTo());
            } else {
                // The server's own description comes from JgnServer, since the server is not held
                // in the player service.
                if (spim.getFromWhichPlayer() == SERVER_ID) {
                    phdm = jgnServer.getPlayerAndHelicopterDescriptionMessageForServer();
                } else {
                    try {
                        phdm = jgnServer.getPlayerService().getPlayer(spim.getFromWhichPlayer()).toPAHDM();
                    } catch (PlayerNotFoundException e) {
                        log.debug("Player with ID {} not found!", spim.getFromWhichPlayer());
                    }
                }

                if (phdm != null) {
                    log.debug("Send now from from: {}, to {}", spim.getFromWhichPlayer(), spim.getTo());
                    if (jgnServer != null) {
                        // Replies addressed to the server id are never sent, because the server
                        // has no client connection.
                        if (spim.getTo() != SERVER_ID) {
                            jgnServer.getServer().sendToPlayer(phdm, spim.getTo());
                        }
                    }
                }
            }

            // Send Welcome Message
            try {
                // The welcome is sent only once per player: the flag is set and saved before the
                // chat is scheduled, and a sender unknown to the player service simply gets no
                // welcome.
                if (jgnServer != null) {
                    Player player = jgnServer.getPlayerService().getPlayer(message.getPlayerId());
                    if (!player.isSendWelcome()) {
                        player.setSendWelcome(true);
                        jgnServer.getPlayerService().addOrChangePlayer(player);
                        ChatMessage chatMessage = new ChatMessage(SERVER_ID, "Welcome " + player.getName() + " to "
                                + serverService.getScenarioName() + "!");
                        chatMessage.setId(-1L);
                        log.debug("Send Welcome to {}", player.getPlayerId());
                        // The current wind is scheduled for this player with the same five-second
                        // delay as the welcome chat.
                        sendWindMessage(message.getPlayerId());

                        jgnServer.getScheduledExecutorService().schedule(() -> {
                            jgnServer.sendMessage(chatMessage, player.getPlayerId());
                        }, 5, TimeUnit.SECONDS);
                    }
                }
            } catch (PlayerNotFoundException e) {
            }

        } else if (message instanceof SceneDescriptionMessage) {
            SceneDescriptionMessage sceneDescriptionMessage = (SceneDescriptionMessage) message;
            log.debug("SceneDescriptionMessage received: {}", sceneDescriptionMessage);
            timeUpdateResetFailedCount(sceneDescriptionMessage.getPlayerId());

            // The scene is stored and redistributed only when it differs from the current one; the
            // web socket gets the server information on every scene message either way.
            if (!jgnServer.getScene().getSceneDescriptionMessage().equals(sceneDescriptionMessage)) {
                log.debug("Scene changed, so must reload the scene");
                jgnServer.getScene().setSceneDescriptionMessage(sceneDescriptionMessage);

                // Scenario and type in the server information follow the newly stored scene, so
                // the web socket update below shows the change.
                serverInformation.setScenario(jgnServer.getScene().getSceneDescriptionMessage().getEnvironmentFile());
                serverInformation.setType(jgnServer.getScene().getSceneDescriptionMessage().getEnvironmentType());

                sendSceneDescription();
            }
            socketController.send(serverInformation);

        } else if (message instanceof WindMessage) {
            WindMessage windMessage = (WindMessage) message;

            timeUpdateResetFailedCount(message.getPlayerId());
            log.debug("WindMessage received: {}", message);

            // A changed wind is stored and then broadcast to all players via the negative server
            // id; repeats of the same wind only reach the web socket.
            if (!jgnServer.getScene().getWindMessage().equals(message)) {
                log.debug("Wind has changed, so must reload the scene");
                jgnServer.getScene().setWindMessage(windMessage);
                sendWindMessage(SERVER_ID);
            }
            socketController.send(new Wind(windMessage));

        } else if (message instanceof BotMessage) {
            log.debug("BotMessage received! ID {}", message.getPlayerId());
            // A bot id is registered once; if the bot had been made master, mastership passes to
            // the server id.
            if (!jgnServer.getBotIdSet().contains(message.getPlayerId())) {
                jgnServer.getBotIdSet().add(message.getPlayerId());
                if (jgnServer.getPlayerService().getMasterPlayer() == message.getPlayerId()) {
                    jgnServer.getPlayerService().setMasterPlayer(SERVER_ID);
                    log.debug("Bot should not be master, remove bot as master");
                }
            }
            // Every known player is pushed to the bots on each BotMessage, not only on first
            // registration.
            jgnServer.getPlayerService().getPlayers().forEach(player -> {
                jgnServer.getPlayerService().sendPlayerMessageToBot(player);
            });
        } else if (message instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) message;

            timeUpdateResetFailedCount(chatMessage.getPlayerId());

            // Chat from a bot is relabelled as coming from the server and broadcast; chat from
            // normal players is not rebroadcast here.
            if (jgnServer.getBotIdSet().contains(message.getPlayerId())) {
                chatMessage.setPlayerID(SERVER_ID);
                jgnServer.getServer().sendToAll(chatMessage);
            }

            // Each bot except the sender receives the chat as a BotChatMessage, so a bot never
            // gets its own line back.
            for (short botId : jgnServer.getBotIdSet()) {
                if (message.getPlayerId() != botId) {
                    BotChatMessage botChatMessage = new BotChatMessage(chatMessage.getPlayerID(), chatMessage.getText());
                    jgnServer.getServer().sendToPlayer(botChatMessage, botId);
                }
            }

        } else if (message instanceof BotFlyMessage) {
            BotFlyMessage botFlyMessage = (BotFlyMessage) message;
            log.debug("BotFlyMessage messageReceived: {} {}", botFlyMessage, message.getClass());

            // Bot flight requests are queued only while at least one player is known.
            if (!jgnServer.getPlayerService().getPlayers().isEmpty()) {
                flyService.addFlyToQueue(FlightDetails.fromBotFlyMessage(botFlyMessage));
            }
        } else if (message instanceof RemoteStatusMessage21) {
            timeUpdateResetFailedCount(message.getPlayerId());
            flyService.record((RemoteStatusMessage21) message);
        }

        // Catches wind changes made to the scene outside sendWindMessage: if the scene's wind
        // differs from the last one sent, it is broadcast again.
        if (windMsg != null && !windMsg.equals(jgnServer.getScene().getWindMessage())) {
            sendWindMessage(SERVER_ID);
        }
    }

    @Override
    public void messageSent(Message message) {

    }

    @Override
    public void messageCertified(Message message) {
        log.debug("messageCertified: {}", message);
        // A certified delivery counts as a sign of life for the receiving player and resets its
        // failure count.
        timeUpdateResetFailedCount(message.getPlayerId());
    }

    @Override
    public void messageFailed(Message message) {
        log.error("messageFailed: {}", message);
        try {
            // Failed deliveries increase the recipient's failure count; failures for unknown ids
            // are only logged.
            jgnServer.getPlayerService().getPlayer(message.getPlayerId()).incrementFailedCount();
        } catch (PlayerNotFoundException e) {
            log.debug(e.getMessage());
        }
    }

    private void sendIpInformation(short to, String ipName, int port) {
        if (jgnServer != null && jgnServer.getServer() != null) {
            final YourIpMessage yipm = new YourIpMessage(port, ipName);
            jgnServer.getServer().sendToPlayer(yipm, to);
        }
    }

    private void sendSceneInformation(short to) {
        if (jgnServer != null && jgnServer.getServer() != null) {
            final SceneDescriptionMessage sceneDescriptionMessage = jgnServer.getScene().getSceneDescriptionMessage();
            jgnServer.getServer().sendToPlayer(sceneDescriptionMessage, to);
            // The web notification is refreshed after each single scene send; sendSceneDescription
            // refreshes it once more after the loop.
            jgnServer.updateWebNotification();
        }
    }

    public void sendSceneDescription() {
        if (jgnServer != null && jgnServer.getServer() != null) {
            jgnServer.getPlayerService().getPlayers().forEach(player -> {
                sendSceneInformation(player.getPlayerId());
            });
            jgnServer.updateWebNotification();
        }
    }

    public void sendWindMessage(short id) {
        if (jgnServer != null && jgnServer.getServer() != null) {
            final WindMessage windMessage = jgnServer.getScene().getWindMessage();

            log.debug("Send Wind Message to {}: {}", id, windMessage);
            // Any negative id, SERVER_ID included, means broadcast; both paths send after five
            // seconds, and windMsg is updated at once, before the delayed send runs.
            if (id < 0) { // ID is server, so send to all
                jgnServer.getScheduledExecutorService().schedule(() -> {
                    jgnServer.getServer().sendToAll(windMessage);
                }, 5, TimeUnit.SECONDS);
            } else {
                jgnServer.getScheduledExecutorService().schedule(() -> {
                    jgnServer.getServer().sendToPlayer(windMessage, id);
                }, 5, TimeUnit.SECONDS);
            }
            windMsg = windMessage;
        }
    }

    private void sendPlayerInformationsFromAll(final short to) {
        log.debug("sendPlayerInformationsFromAll: {}", to);
        // The requester first gets the server's own description, then one message per stored
        // player, its own included; requests for the server id are ignored.
        if (to != SERVER_ID && jgnServer.getServer() != null) {
            jgnServer.getServer().sendToPlayer(jgnServer.getPlayerAndHelicopterDescriptionMessageForServer(), to);
            jgnServer.getPlayerService().getPlayers().forEach(player -> {
                PlayerAndHelicopterDescriptionMessage pahdm = player.toPAHDM();
                jgnServer.getServer().sendToPlayer(pahdm, to);
            });
        }
    }

    private void timeUpdateResetFailedCount(final short id) {
        // Only non-negative ids are tracked, so the server and sentinel ids never touch player
        // records.
        if (id > -1) {
            try {
                // A non-negative lastUpdate is refreshed to now and the fail count cleared; a
                // negative one routes to askForInformation instead.
                if (jgnServer.getPlayerService().getPlayer(id).getLastUpdate() >= 0) {
                    jgnServer.getPlayerService().getPlayer(id).setLastUpdate(System.currentTimeMillis());
                    jgnServer.getPlayerService().getPlayer(id).setFailCount(0);
                } else {
                    askForInformation(id);
                }
            } catch (PlayerNotFoundException e) {
                log.debug("TimeUpdate failed: {}", e.toString());
            }
        }
    }

    public void askForInformation(final short playerID) {
        boolean shouldSendMessage = false;
        Player player;
        try {
            player = jgnServer.getPlayerService().getPlayer(playerID);

            // Only players without a helicopter are asked for their details; unknown players are
            // skipped silently.
            if (player.getHelicopter().isEmpty()) {
                shouldSendMessage = true;
            }
        } catch (PlayerNotFoundException e) {
            return;
        }

        if (shouldSendMessage) {
            long currentTime = System.currentTimeMillis();
            // Requests are rate-limited to one per 10000 ms; for example, a player with lastUpdate
            // -1 passes at once, lastUpdate becomes the current time, and its next message takes
            // the refresh path in timeUpdateResetFailedCount instead.
            if (currentTime > (player.getLastUpdate() + 10000)) {
                player.setLastUpdate(currentTime);
                SendYourInformationMessage syim = new SendYourInformationMessage(SERVER_ID);
                jgnServer.getServer().sendToPlayer(syim, playerID);
            }
        }
    }
}
