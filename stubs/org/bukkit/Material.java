// Stand-in for the Bukkit API's Material: the block types that the plug-in and the stand-in server use.
package org.bukkit;

public enum Material {
    AIR, STONE, CHEST, TRAPPED_CHEST
}
