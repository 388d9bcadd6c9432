// The stand-in server: it loads each plugins/*.jar of its working folder through a class loader of its own,
// then reads console lines that stand for the players' commands and actions (see the README) until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {
    private final PrintStream out;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(PrintStream out) {
        this.out = out;
        this.server = new Server(out);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer standIn = new StandInServer(System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                // Each jar's loader sees only its own jar and the server's classes, while Bukkit
                // lets a plug-in load classes from other plug-ins.
                standIn.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                standIn.execute(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        standIn.stop();
    }

    // Reads plugin.yml through the loader, creates its main class and enables it.
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        enable(plugin, description);
        return plugin;
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description);
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        // Each plug-in is enabled as soon as it is loaded, in folder listing order, with no depend
        // or softdepend ordering as Bukkit has.
        plugin.onEnable();
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            // Plug-ins are disabled in the order they were enabled; Bukkit disables them in
            // reverse.
            plugin.onDisable();
        }
    }

    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        switch (w[0]) {
            case "join" -> server.join(w[1], server.getWorld(w.length > 2 ? w[2] : "world"));
            case "quit" -> server.quit(w[1]);
            case "perm" -> player(w[1]).addPermission(w[2]);
            case "block" -> server.getWorld(w[1]).getBlockAt(number(w[2]), number(w[3]), number(w[4])).setType(material(w[5]));
            case "look" -> player(w[1]).setTargetBlock(block(w));
            case "cmd" -> command(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "console" -> command(message -> out.println("[CONSOLE] " + message), Arrays.copyOfRange(w, 1, w.length));
            case "open" -> out.println(call(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, block(w))) ? "opened" : "cancelled");
            case "break" -> {
                Block block = block(w);
                boolean broken = call(new BlockBreakEvent(block, player(w[1])));
                if (broken) {
                    block.setType(Material.AIR);
                }
                out.println(broken ? "broken" : "cancelled");
            }
            case "place" -> {
                Block block = block(w);
                Material before = block.getType();
                block.setType(material(w[5]));
                boolean placed = call(new BlockPlaceEvent(block, player(w[1])));
                if (!placed) {
                    block.setType(before);
                }
                out.println(placed ? "placed" : "cancelled");
            }
            case "explode" -> explode(server.getWorld(w[1]), number(w[2]), number(w[3]), number(w[4]));
            case "install" -> {
                JavaPlugin plugin = w[1].equals("WorldGuard") ? new WorldGuardPlugin() : new WorldEditPlugin();
                enable(plugin, new PluginDescriptionFile(w[1], "stand-in", plugin.getClass().getName()));
            }
            case "region" -> ((WorldGuardPlugin) server.getPluginManager().getPlugin("WorldGuard")).addRegion(server.getWorld(w[1]),
                    new int[] {number(w[2]), number(w[3]), number(w[4])}, new int[] {number(w[5]), number(w[6]), number(w[7])},
                    Arrays.asList(w).subList(8, w.length));
            default -> out.println("Unknown line: " + line);
        }
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase());
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // The block at words 2 to 4 in the world of the player named by word 1.
    private Block block(String[] w) {
        return player(w[1]).getWorld().getBlockAt(number(w[2]), number(w[3]), number(w[4]));
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    // words: "/chest" and its arguments; the plug-in whose plugin.yml names the command gets it.
    private void command(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        for (JavaPlugin plugin : plugins) {
            for (String name : plugin.getDescription().getCommands().keySet()) {
                // Only command names are matched, ignoring case; aliases from plugin.yml are not,
                // unlike Bukkit.
                if (name.equalsIgnoreCase(label)) {
                    // A handler that returns false gets the usage text; plugin.yml gives none, so it is "/LABEL".
                    if (!plugin.onCommand(sender, new Command(name), label, Arrays.copyOfRange(words, 1, words.length))) {
                        sender.sendMessage("/" + label);
                    }
                    return;
                }
            }
        }
        out.println("Unknown command: " + label);
    }

    // Every block that is not AIR within one block of the point; the ones that the listeners leave are destroyed.
    private void explode(World world, int x, int y, int z) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only the cube of 27 blocks around the point is gathered, with no blast power
                    // or block resistance as a real explosion has.
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (block.getType() != Material.AIR) {
                        blocks.add(block);
                    }
                }
            }
        }
        if (!call(new EntityExplodeEvent(new Location(world, x, y, z), blocks))) {
            out.println("cancelled");
            return;
        }
        for (Block block : blocks) {
            out.println("destroyed " + block.getType() + " " + block.getX() + " " + block.getY() + " " + block.getZ());
            block.setType(Material.AIR);
        }
    }
}
