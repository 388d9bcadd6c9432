// Stand-in for the Bukkit API's Player: an online player with a world, granted permission nodes and the
// block that the player looks at. Messages to the player are printed as "[NAME] message", without colour codes.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private World world;
    private Block target;

    public Player(String name, UUID uuid, PrintStream out) {
        super(name, uuid);
        this.out = out;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
        target = null;
    }

    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    public void setTargetBlock(Block block) {
        target = block;
    }

    // Until the player looks at a block, nothing is in reach: the answer is an AIR block that lies in no world.
    public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance) {
        return target != null ? target : new Block(world, 0, 0, 0);
    }

    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message.replaceAll("§.", ""));
    }

    // The stand-in keeps no inventory, so there is nothing to resend.
    public void updateInventory() {
    }
}
