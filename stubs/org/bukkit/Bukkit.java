// Stand-in for the Bukkit API's Bukkit class: only the server's logger, which the plug-in asks for.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
    private static final Logger logger = Logger.getLogger("Minecraft");

    private Bukkit() {
    }

    public static Logger getLogger() {
        return logger;
    }
}
