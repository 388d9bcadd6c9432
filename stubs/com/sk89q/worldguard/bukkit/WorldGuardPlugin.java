// Stand-in for WorldGuard's plug-in class: regions, each a box of blocks in one world with its members.
// Inside a region only its members may build; outside every region anyone may.
package com.sk89q.worldguard.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    private record Region(World world, int[] min, int[] max, Set<String> members) {
        boolean contains(World w, int... point) {
            for (int i = 0; i < 3; i++) {
                if (point[i] < min[i] || point[i] > max[i]) {
                    return false;
                }
            }
            return world == w;
        }
    }

    private final List<Region> regions = new ArrayList<>();

    public void addRegion(World world, int[] corner1, int[] corner2, List<String> members) {
        int[] min = new int[3];
        int[] max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(corner1[i], corner2[i]);
            max[i] = Math.max(corner1[i], corner2[i]);
        }
        Set<String> names = new HashSet<>();
        for (String member : members) {
            names.add(member.toLowerCase());
        }
        regions.add(new Region(world, min, max, names));
    }

    private boolean canBuild(Player player, World world, int x, int y, int z) {
        for (Region region : regions) {
            // Membership is the only test, compared without case; WorldGuard also weighs owners,
            // flags, priorities and a bypass permission.
            if (region.contains(world, x, y, z) && !region.members().contains(player.getName().toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public boolean canBuild(Player player, Block block) {
        return canBuild(player, block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    public boolean canBuild(Player player, Location location) {
        return canBuild(player, location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
