// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    // host: adds a player (ServerLevel.addNewPlayer does this).
    public void add(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    // host: removes a player.
    public void remove(ServerPlayer player) {
        // Only drops the player from the list; vanilla's remove also saves the player, removes
        // them from their level and tells the other clients.
        players.remove(player);
    }
}
