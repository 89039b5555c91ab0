/*
 * Contract for the player registry: lookup, listing, add or change, removal, the master player id,
 * bot notification and injection of the JGN server.
 */
package info.helix.server.service;

import info.helix.server.dto.Player;
import info.helix.server.jgn.JgnServer;

import java.util.Set;

public interface PlayerServiceInterface {

    Player getPlayer(short playerId) throws PlayerNotFoundException;

    void removePlayer(short playerId);

    Set<Player> getPlayers();


    void setMasterPlayer(short masterPlayer);

    boolean addOrChangePlayer(Player player);

    short getMasterPlayer();

    void sendPlayerMessageToBot(Player player);

    void setJgnServer(JgnServer jgnServer);

}
