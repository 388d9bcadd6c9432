// Stand-in for the usage-statistics class that plug-ins carry in their own jar. No statistics server can be
// had, so start() only logs which plug-in it would report on, and sends nothing.
package main;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Metrics {
    private final Plugin plugin;

    public Metrics(Plugin plugin) throws IOException {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getLogger().info("[Metrics] Started for " + plugin.getDescription().getName() + " version "
                + plugin.getDescription().getVersion() + "; this stand-in sends nothing.");
    }
}
