// Stand-in for the Bukkit API's Server: the worlds, the players who have joined and the plug-in manager.
// Players get the UUIDs of an offline-mode server: the name-based UUID of "OfflinePlayer:" + name.
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> known = new HashMap<>();
    private final List<Player> online = new ArrayList<>();

    public Server(PrintStream out) {
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // A world is made the first time it is asked for.
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void join(String name, World world) {
        Player player = known.computeIfAbsent(name.toLowerCase(), key -> new Player(name, offlineUuid(name), out));
        ((OfflinePlayer) player).playedBefore = true;
        player.setWorld(world);
        if (!online.contains(player)) {
            online.add(player);
        }
    }

    public void quit(String name) {
        online.remove(getPlayerExact(name));
    }

    public Player getPlayerExact(String name) {
        for (Player player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // The exact name first, then the first online player whose name starts with the given one.
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (Player player : online) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : online) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = known.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(name, offlineUuid(name));
    }

    // A UUID of nobody who has joined has no name.
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player player : known.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return new OfflinePlayer(null, uuid);
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
