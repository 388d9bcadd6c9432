// Stand-in for WorldEdit's plug-in class. The plug-in only looks it up, so it does nothing.
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {
}
