// Stand-in for the Bukkit API's OfflinePlayer: a player's name and UUID, and whether the player has joined.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final String name;
    private final UUID uuid;
    boolean playedBefore;

    public OfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }
}
