/*
 * Protects chests by storing one YAML record per protected chest, holding an owner UUID under
 * .Owner and a list of member UUID strings under .Members. The file is named after the world and
 * block coordinates. The /chest command always acts on the block the player is looking at: it can
 * protect it, show its owner and members, add or remove a member, or reload the config. A double
 * chest has only one record, so every store method first tries the block's own file and then the
 * first neighbour along x or z with the same material, and reads or writes whichever file it
 * finds. World blacklist, WorldGuard build checks and all message texts come from config.yml, and
 * nothing is cached: each call reads the record from disk again.
 */
package main;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Bukkit calls onEnable and onDisable, and routes commands to onCommand. Chest
 * state is kept in files rather than fields, so every query below goes back to disk.
 */
public class Main extends JavaPlugin implements Listener {
    /**
     * Server-wide logger rather than the plugin's own one, which is why each startup and shutdown
     * line carries the [ChestProtect] tag by hand.
     */
    private Logger log = Bukkit.getLogger();

    /**
     * Only logs the version from plugin.yml; there is nothing to flush, because each change to a
     * chest record is saved as soon as it is made.
     */
    public void onDisable() {
        log.info("[ChestProtect] Plugin version " + getDescription().getVersion() + " disabled!");
    }

    /**
     * Startup order: log, create the listener object, register this class, bring config.yml up to
     * date, then start Metrics only if the config allows it.
     */
    public void onEnable() {
        log.info("[ChestProtect] Plugin version " + getDescription().getVersion() + " enabled!");

        // Creates the event handler from the listeners package and hands it this plugin; the
        // reference is not kept in this class.
        new listeners.Listener(this);

        getServer().getPluginManager().registerEvents(this, this);


        // copyDefaults merges keys from the bundled config.yml into the loaded one, so message
        // getters still get a value for keys missing from the server's file. saveDefaultConfig
        // writes the bundled file only when no config.yml exists yet.
        getConfig().options().copyDefaults(true);
        getConfig().options().copyHeader(true);
        saveDefaultConfig();

        //Metrics
        if (getMetrics()) {
            // Runs only when Use_Metrics is true. An IOException from creating or starting Metrics
            // is printed and the plugin still finishes enabling.
            try {
                Metrics metrics = new Metrics(this);
                metrics.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // When Use_Metrics is false, only this console warning is printed and nothing else is
            // changed.
            System.err.println("[ChestProtect] Metrics are disabled! This is not good for the plugin-coder! You can enable this in the config.yml");
        }
    }

    /**
     * Handles /chest through nested checks. The sender must be a player, hold at least one
     * chestprotect node, and be in a world not listed in Disabled_Worlds. Then the argument count
     * picks help (0 arguments), a one-word action (1) or add/remove with a player name (2). The
     * deprecation warning is suppressed for getTargetBlock and for the lookups that find players
     * by name.
     */
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Only the chest command is handled here; any other command name skips straight to the
        // final return.
        if (cmd.getName().equalsIgnoreCase("chest")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                // Finds the target by tracing up to 5 blocks along the player's view. The null set
                // picks the overload in which only air is see-through. If no solid block is in
                // reach, the block returned is not a chest, so protect and info answer with the
                // not-a-chest message.
                Block targetBlock = p.getTargetBlock((java.util.HashSet<Byte>) null, 5);
                Material targetMaterial = targetBlock.getType();
                // The coordinates and world are read once and reused by every store call below, so
                // all checks within one command refer to the same block.
                int x = targetBlock.getX();
                int y = targetBlock.getY();
                int z = targetBlock.getZ();
                World world = p.getWorld();
                String commandName = "/chest";
                // Entry gate: holding any one of these nodes lets the player in, and each action
                // below checks its own node again. The nodes chestprotect.admin.showIn, break and
                // place do not open this gate on their own.
                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.protect") ||
                        p.hasPermission("chestprotect.info") || p.hasPermission("chestprotect.add") ||
                        p.hasPermission("chestprotect.remove") || p.hasPermission("chestprotect.admin.reload") ||
                        p.hasPermission("chestprotect.*")) {

                    // A blacklisted world blocks every subcommand, including the help list.
                    if (worldIsAllowed(world)) {
                        if (args.length == 0) {
                            // The two extra lines are shown only to players who hold none of the
                            // four admin nodes and not the wildcard.
                            if (!(p.hasPermission("chestprotect.admin.reload")) &&
                                    !(p.hasPermission("chestprotect.admin.showIn")) &&
                                    !(p.hasPermission("chestprotect.admin.break")) &&
                                    !(p.hasPermission("chestprotect.admin.place")) &&
                                    !(p.hasPermission("chestprotect.*"))) {
                                p.sendMessage("§5Coded by: plugin-site.example from ExampleDev");
                                p.sendMessage("§5§k#§dHis server ip: §lmc.plugin-site.example§5§k#");
                            }
                            // The help list always shows all four player actions, whatever the
                            // player may actually use. The reload entry is added only for
                            // chestprotect.admin.reload.
                            p.sendMessage(getPrefix() + "§3" + commandName + " protect");
                            p.sendMessage(getPrefix() + "§3" + commandName + " info");
                            p.sendMessage(getPrefix() + "§3" + commandName + " add <Player>");
                            p.sendMessage(getPrefix() + "§3" + commandName + " remove <Player>");
                            if (p.hasPermission("chestprotect.admin.reload")) {
                                p.sendMessage(getPrefix() + "§3" + commandName + " reload");
                            }
                        } else if (args.length == 1) {
                            // protect needs the standard, protect or wildcard node, then checks in
                            // order: the block is a chest or trapped chest, WorldGuard allows
                            // building there, and neither this block nor its paired half already
                            // has a record. The file is written at the block the player aimed at,
                            // so for a double chest the record sits on whichever half was
                            // targeted.
                            if (args[0].equalsIgnoreCase("protect")) {
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.protect")
                                        || p.hasPermission("chestprotect.*")) {
                                    if (targetMaterial.equals(Material.CHEST) || targetMaterial.equals(Material.TRAPPED_CHEST)) {
                                        // Without WorldGuard, canBuild returns true, so this step
                                        // only refuses when WorldGuard is loaded and denies the
                                        // build.
                                        if (canBuild(p, targetBlock)) {
                                            // Checking the pair rather than only this block stops
                                            // a second record from being created on the other half
                                            // of a double chest that is already protected.
                                            if (!existXYZDoublechestProtect(world, x, y, z)) {
                                                // Writes the owner and an empty member list at these
                                                // exact coordinates. The test above has already
                                                // ruled out an existing file there, so no earlier
                                                // record is lost.
                                                if (addChestProtect_Protection(p, world, x, y, z)) {
                                                    p.sendMessage(getPrefix() + getChestIsNowProtected());
                                                } else {
                                                    p.sendMessage(getPrefix() + "§cThe chest file could not be saved!");
                                                }
                                            } else {
                                                p.sendMessage(getPrefix() + getChestAlreadyProtected());
                                            }
                                        } else {
                                            p.sendMessage(getPrefix() + getChestStandInARegion());
                                        }
                                    } else {
                                        p.sendMessage(getPrefix() + getBlockIsNotAChest());
                                    }
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else if (args[0].equalsIgnoreCase("info")) {
                                // info resolves the owner and members through the pair lookup, so
                                // aiming at either half of a protected double chest shows the same
                                // record.
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.info")
                                        || p.hasPermission("chestprotect.*")) {
                                    if (targetMaterial.equals(Material.CHEST) || targetMaterial.equals(Material.TRAPPED_CHEST)) {
                                        if (existXYZDoublechestProtect(world, x, y, z)) {
                                            // The stored owner UUID is first looked up among
                                            // online players. getPlayer returns null when that
                                            // player is offline, and the offline lookup in the
                                            // else branch then supplies the last known name.
                                            Player owner = getServer().getPlayer(getOwnerChestProtect(world, x, y, z));
                                            if (owner != null) {
                                                p.sendMessage(getPrefix() + getTheChestownerIs(owner.getName()));
                                            } else {
                                                OfflinePlayer ownerOFF = getServer().getOfflinePlayer(getOwnerChestProtect(world, x, y, z));
                                                p.sendMessage(getPrefix() + getTheChestownerIs(ownerOFF.getName()));
                                            }

                                            // firstMember marks the first name, so the separator is only
                                            // put in front of the second and later names. Members
                                            // A and B give "§6A§3, §6B".
                                            boolean firstMember = true;
                                            // Builds the member names into one coloured string. It
                                            // starts with the gold code, so the first name has the
                                            // same colour as the later ones.
                                            String mitglieder = "§6";
                                            // Each entry is a UUID string as written by
                                            // addChestProtect_Member, and UUID.fromString turns it
                                            // back into a UUID for the online and offline lookups.
                                            for (String mit : getMembersChestProtect(world, x, y, z)) {
                                                Player mitOnP = getServer().getPlayer(UUID.fromString(mit));
                                                if (mitOnP != null) {
                                                    if (!firstMember) {
                                                        mitglieder += "§3, §6" + mitOnP.getName();
                                                    } else {
                                                        firstMember = false;
                                                        mitglieder += mitOnP.getName();
                                                    }
                                                } else {
                                                    OfflinePlayer mitOffP = getServer().getOfflinePlayer(UUID.fromString(mit));
                                                    if (!firstMember) {
                                                        mitglieder += "§3, §6" + mitOffP.getName();
                                                    } else {
                                                        firstMember = false;
                                                        mitglieder += mitOffP.getName();
                                                    }
                                                }
                                            }

                                            // The member list is read from disk again here only to
                                            // choose between the joined names and the none text.
                                            if (!getMembersChestProtect(world, x, y, z).isEmpty()) {
                                                p.sendMessage(getPrefix() + getHereAreTheMembers() + " " + mitglieder);
                                            } else {
                                                p.sendMessage(getPrefix() + getHereAreTheMembers() + " §cnone");
                                            }
                                        } else {
                                            p.sendMessage(getPrefix() + getChestIsntProtected());
                                        }
                                    } else {
                                        p.sendMessage(getPrefix() + getBlockIsNotAChest());
                                    }
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else if (args[0].equalsIgnoreCase("add")) {
                                // With one argument, add and remove only repeat their usage, with
                                // the missing player name marked in red; no record is changed.
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.add")
                                        || p.hasPermission("chestprotect.*")) {
                                    p.sendMessage(getPrefix() + "§a" + commandName + " add §c<Player>");
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else if (args[0].equalsIgnoreCase("remove")) {
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.remove")
                                        || p.hasPermission("chestprotect.*")) {
                                    p.sendMessage(getPrefix() + "§a" + commandName + " remove §c<Player>");
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else if (args[0].equalsIgnoreCase("reload")) {
                                // reload rereads config.yml, so a new prefix, messages and
                                // Disabled_Worlds apply from the next command on. It does not
                                // start or stop Metrics, which is what the two warnings tell the
                                // player when Use_Metrics is now false.
                                if (p.hasPermission("chestprotect.admin.reload")) {
                                    reloadConfig();
                                    if (!getMetrics()) {
                                        System.err.println("[ChestProtect] Metrics are disabled! This is not good for the plugin-coder! You can enable this in the config.yml");
                                        p.sendMessage(getPrefix() + "§4Metrics are disabled! §cThis is not good for the plugin-coder! §5You can enable this in the config.yml");
                                        p.sendMessage(getPrefix() + "§cIf you've disabled it yet and you want it that this stay, you must reload the server, to disable metrics completely!");
                                    }
                                    p.sendMessage(getPrefix() + "§areloaded!");
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else {
                                // Any other single word gets the short help list, without the
                                // extra lines and without the reload entry.
                                p.sendMessage(getPrefix() + "§3" + commandName + " protect");
                                p.sendMessage(getPrefix() + "§3" + commandName + " info");
                                p.sendMessage(getPrefix() + "§3" + commandName + " add <Player>");
                                p.sendMessage(getPrefix() + "§3" + commandName + " remove <Player>");
                            }
                        } else if (args.length == 2) {
                            // add with a name needs the chest, through either half, to be
                            // protected and the sender to be its stored owner. A wildcard or admin
                            // node does not bypass the owner test. The name is tried among online
                            // players first; if none matches, an offline player who has joined
                            // before is accepted.
                            if (args[0].equalsIgnoreCase("add")) {
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.add")
                                        || p.hasPermission("chestprotect.*")) {
                                    if (existXYZDoublechestProtect(world, x, y, z)) {
                                        if (isOwnerChestProtect(p, world, x, y, z)) {
                                            // Looks up an online player by name. The test below
                                            // compares this result with the sender before the null
                                            // test, so an owner who names himself gets the refusal
                                            // message rather than being added.
                                            Player target = getServer().getPlayer(args[1]);
                                            if (target != p) {
                                                if (target != null) {
                                                    // Duplicates are kept out here, because
                                                    // addChestProtect_Member appends the UUID without
                                                    // checking the list.
                                                    if (!getMembersChestProtect(world, x, y, z).contains(target.getUniqueId().toString())) {
                                                        if (addChestProtect_Member(target.getUniqueId(), world, x, y, z)) {
                                                            p.sendMessage(getPrefix() + getPlayerIsNowMember(target.getName()));
                                                        } else {
                                                            p.sendMessage(getPrefix() + "§cThe chest file could not be saved!");
                                                        }
                                                    } else {
                                                        p.sendMessage(getPrefix() + getPlayerIsAlreadyMember());
                                                    }
                                                } else {
                                                    // Reached only when no online player has that name.
                                                    // The offline lookup hands back an object even for
                                                    // names that never joined, so hasPlayedBefore is
                                                    // what separates known players from unknown names.
                                                    OfflinePlayer offTarget = getServer().getOfflinePlayer(args[1]);
                                                    if (offTarget.hasPlayedBefore()) {
                                                        if (!getMembersChestProtect(world, x, y, z).contains(offTarget.getUniqueId().toString())) {
                                                            if (addChestProtect_Member(offTarget.getUniqueId(), world, x, y, z)) {
                                                                p.sendMessage(getPrefix() + getPlayerIsNowMember(offTarget.getName()));
                                                            } else {
                                                                p.sendMessage(getPrefix() + "§cThe chest file could not be saved!");
                                                            }
                                                        } else {
                                                            // This message triggads if the offline to add player IS already a member
                                                            p.sendMessage(getPrefix() + getPlayerIsAlreadyMember());
                                                        }
                                                    } else {
                                                        // This message triggads if the offline player doesn't exist
                                                        p.sendMessage(getPrefix() + getPlayerWasNeverOnThisServer(args[1]));
                                                    }
                                                }
                                            } else {
                                                //This message triggads if a person tries to add himself as a member
                                                p.sendMessage(getPrefix() + getChestownerCantBeAddedAsMember());
                                            }
                                        } else {
                                            //This message triggads if a player add something but isn't the owner
                                            p.sendMessage(getPrefix() + getPlayerIsNotChestowner());
                                        }
                                    } else { // This message triggards if a player does a /chest ad <player> but the chest isn't protected!
                                        p.sendMessage(getPrefix() + getChestIsNotProtected());
                                    }
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else if (args[0].equalsIgnoreCase("remove")) {
                                // remove mirrors add. Only the owner may use it, the online name
                                // is tried first and then an offline player who has joined before.
                                // The owner's own name gets a message of its own, and a name not
                                // in the member list is reported instead of being removed.
                                if (p.hasPermission("chestprotect.standard") || p.hasPermission("chestprotect.remove")
                                        || p.hasPermission("chestprotect.*")) {
                                    if (existXYZDoublechestProtect(world, x, y, z)) {
                                        if (isOwnerChestProtect(p, world, x, y, z)) {
                                            Player target = getServer().getPlayer(args[1]);
                                            if (target != p) {
                                                if (target != null) {
                                                    // Membership is checked first, so only a stored
                                                    // member reaches removeChestProtect_Member and the
                                                    // success message is never sent for a name that was
                                                    // not listed.
                                                    if (getMembersChestProtect(world, x, y, z).contains(target.getUniqueId().toString())) {
                                                        if (removeChestProtect_Member(target.getUniqueId(), world, x, y, z)) {
                                                            p.sendMessage(getPrefix() + getMemberHasBeenRemoved(target.getName()));
                                                        } else {
                                                            p.sendMessage(getPrefix() + "§cThe chest file could not be saved!");
                                                        }
                                                    } else {
                                                        p.sendMessage(getPrefix() + getPlayerDontExistAsMemberOfThisChest(target.getName()));
                                                    }
                                                } else {
                                                    OfflinePlayer offTarget = getServer().getOfflinePlayer(args[1]);
                                                    if (offTarget.hasPlayedBefore()) {
                                                        if (getMembersChestProtect(world, x, y, z).contains(offTarget.getUniqueId().toString())) {
                                                            if (removeChestProtect_Member(offTarget.getUniqueId(), world, x, y, z)) {
                                                                p.sendMessage(getPrefix() + getMemberHasBeenRemoved(offTarget.getName()));
                                                            } else {
                                                                p.sendMessage(getPrefix() + "§cThe chest file could not be saved!");
                                                            }
                                                        } else {
                                                            // This message triggads if the offline to remove player IS NOT a member
                                                            p.sendMessage(getPrefix() + getPlayerDontExistAsMemberOfThisChest(offTarget.getName()));
                                                        }
                                                    } else {
                                                        // This message triggads if the offline player doesn't exist
                                                        p.sendMessage(getPrefix() + getPlayerWasNeverOnThisServer(args[1]));
                                                    }
                                                }
                                            } else {
                                                //This message triggads if a person tries to remove himself out of the Members
                                                p.sendMessage(getPrefix() + getPlayerIsOwnerNotMember());
                                            }
                                        } else {
                                            //This message triggads if a player has tried to remove a other player but isn't the owner
                                            p.sendMessage(getPrefix() + getPlayerIsNotChestowner());
                                        }
                                    } else { // This message triggards if a player does a /chest remove <player> but the chest isn't protected!
                                        p.sendMessage(getPrefix() + getChestIsNotProtected());
                                    }
                                } else {
                                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                                }
                            } else {
                                // An unknown first word with two arguments falls back to the short
                                // help list.
                                p.sendMessage(getPrefix() + "§3" + commandName + " protect");
                                p.sendMessage(getPrefix() + "§3" + commandName + " info");
                                p.sendMessage(getPrefix() + "§3" + commandName + " add <Player>");
                                p.sendMessage(getPrefix() + "§3" + commandName + " remove <Player>");
                            }
                        } else {
                            // Three or more arguments are refused without reading any of them.
                            p.sendMessage(getPrefix() + getCommandTooManyArguments());
                        }
                    } else {
                        p.sendMessage(getPrefix() + getCurrentWorldIsBlacklisted());
                    }
                } else {
                    p.sendMessage(getPrefix() + getPlayerHasNoPermissions());
                }
            } else {
                // Console and other non-player senders get only this standard error line; nothing
                // is sent back to the sender.
                System.err.println("You must be a player");
            }
        }

        // Every /chest use is handled above, so Bukkit sends no usage text after it.
        return true;
    }

    /**
     * Moves the record stored at (x,y,z) to the first neighbour of the same material, checked in
     * the order x-1, x+1, z-1, z+1. After the move, the record is stored under that neighbour's
     * coordinates. The material compared is whatever stands at (x,y,z) when this is called. With
     * no matching neighbour nothing is renamed.
     */
    public void renameOldChestProtectFile(World world, int x, int y, int z) {
        Material chestType = world.getBlockAt(x, y, z).getType();
        int doubleChestX = 0;
        int doubleChestY = 0;
        int doubleChestZ = 0;
        // exist records whether a neighbour matched. The zero defaults for the coordinates are
        // only used when it is true.
        boolean exist = false;
        if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
            doubleChestX = x - 1;
            doubleChestY = y;
            doubleChestZ = z;
            exist = true;
        } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
            doubleChestX = x + 1;
            doubleChestY = y;
            doubleChestZ = z;
            exist = true;
        } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
            doubleChestX = x;
            doubleChestY = y;
            doubleChestZ = z - 1;
            exist = true;
        } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
            doubleChestX = x;
            doubleChestY = y;
            doubleChestZ = z + 1;
            exist = true;
        }
        if (exist) {
            // renameTo is called even when no file exists at (x,y,z); in that case there is
            // nothing to move and no file is created.
            chestProtectFile(world, x, y, z).renameTo(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
        }
    }

    /**
     * Deletes only the file at these exact coordinates. For a double chest whose record sits on
     * the other half, nothing is removed here; removeDoublechestProtect covers that case.
     */
    public void removeChestProtect(World world, int x, int y, int z) {
        chestProtectFile(world, x, y, z).delete();
    }

    /**
     * Deletes the single record of a single or double chest. It takes the block's own file when
     * there is one, otherwise the file of the first same-material neighbour that holds one. It
     * does nothing when neither has a file.
     */
    public void removeDoublechestProtect(World world, int x, int y, int z) {
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                // Only the first neighbour whose material matches is looked at. If that one has no
                // file, the later directions are not tried and exist stays false.
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ).delete();
                }
            } else {
                chestProtectFile(world, x, y, z).delete();
            }
        }
    }

    /**
     * Creates a new record at exactly (x,y,z), with the owner set to the player's UUID and an
     * empty member list, replacing any values already in that file. Neighbours are not looked at.
     * Returns false when the save throws and true otherwise.
     */
    public boolean addChestProtect_Protection(Player p, World world, int x, int y, int z) {
        FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
        chestCfg.set(".Owner", p.getUniqueId().toString());
        // The member list is saved even when empty, so a new record holds both keys from the
        // start.
        ArrayList<String> members = new ArrayList<>();
        chestCfg.set(".Members", members);
        try {
            // YamlConfiguration.save creates the Chests folder if needed. A failed save returns
            // false, and the chest then stays unprotected.
            chestCfg.save(chestProtectFile(world, x, y, z));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Doublechests have just one file
    public boolean addChestProtect_Member(UUID uuid, World world, int x, int y, int z) {
        // Appends uuid to .Members of the record that covers this block: its own file if it has
        // one, else the file of the first same-material neighbour. Duplicates are not checked
        // here. Returns false only when a save throws. When no record is found nothing is written
        // and it still returns true, which is why onCommand tests protection first.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                // This search follows the same direction order as existXYZDoublechestProtect, so
                // it lands on the same neighbour whose file made the outer test pass.
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    // getStringList gives an empty list when .Members is absent, so adding still
                    // works on a record that lacks the key.
                    List<String> members = chestCfg.getStringList(".Members");
                    members.add(uuid.toString());
                    chestCfg.set(".Members", members);
                    try {
                        chestCfg.save(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    } catch (Exception e) {
                        return false;
                    }
                }
            } else {
                // Own-file branch: when the block itself holds the record, its neighbours are
                // never looked at, even if one of them also has a file.
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                List<String> members = chestCfg.getStringList(".Members");
                members.add(uuid.toString());
                chestCfg.set(".Members", members);
                try {
                    chestCfg.save(chestProtectFile(world, x, y, z));
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    // Doublechests have just one file
    public boolean removeChestProtect_Member(UUID uuid, World world, int x, int y, int z) {
        // Removes uuid from .Members of the covering record, found the same way as in
        // addChestProtect_Member. List.remove drops only the first equal entry, so a UUID listed
        // twice keeps one copy. Returns true when no record exists and false only when a save
        // throws.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    List<String> members = chestCfg.getStringList(".Members");
                    members.remove(uuid.toString());
                    chestCfg.set(".Members", members);
                    try {
                        chestCfg.save(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    } catch (Exception e) {
                        return false;
                    }
                }
            } else {
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                List<String> members = chestCfg.getStringList(".Members");
                members.remove(uuid.toString());
                chestCfg.set(".Members", members);
                try {
                    chestCfg.save(chestProtectFile(world, x, y, z));
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    // Doublechests have just one file
    public List<String> getMembersChestProtect(World world, int x, int y, int z) {
        // Returns the member UUID strings of the covering record, read from disk on every call.
        // When neither this block nor its first matching neighbour has a file, it returns
        // Collections.emptyList, which cannot be modified, so callers must not add to the result.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    List<String> members = chestCfg.getStringList(".Members");
                    return members;
                } else {
                    return Collections.emptyList();
                }
            } else {
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                List<String> members = chestCfg.getStringList(".Members");
                return members;
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the owner UUID from the covering record, found in the same own-file-then-neighbour
     * order, or null when the chest is not protected. The info branch calls it only after the pair
     * test has passed, so a null result does not reach getPlayer there.
     */
    public UUID getOwnerChestProtect(World world, int x, int y, int z) {
        // Doublechests habn't two files. They just have one.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    return UUID.fromString(chestCfg.getString(".Owner"));
                } else {
                    return null;
                }
            } else {
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                return UUID.fromString(chestCfg.getString(".Owner"));
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the record path from the world name and block coordinates, relative to the server's
     * working directory. For world "world" at 10, 64, -5 the path is
     * plugins/ChestProtect/Chests/world_10_64_-5.yml; a negative coordinate keeps its minus sign
     * in the name.
     */
    public File chestProtectFile(World world, int x, int y, int z) {
        return new File("plugins/ChestProtect/Chests", world.getName() + "_" + x + "_" + y + "_" + z + ".yml");
    }

    // Doublechests have just one file
    public boolean isMemberChestProtect(Player p, World world, int x, int y, int z) {
        // True only when the covering record lists the player's UUID in .Members.
        // addChestProtect_Protection starts that list empty and the add command refuses the owner,
        // so the owner is normally not listed and gets false here.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    List<String> members = chestCfg.getStringList(".Members");
                    if (members.contains(p.getUniqueId().toString())) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                List<String> members = chestCfg.getStringList(".Members");
                if (members.contains(p.getUniqueId().toString())) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    // Doublechests have just one file
    public boolean isOwnerChestProtect(Player p, World world, int x, int y, int z) {
        // Compares the player's UUID with .Owner of the covering record and returns false when
        // there is no record. add and remove rely on this test, so only the stored owner can
        // change a chest's members.
        if (existXYZDoublechestProtect(world, x, y, z)) {
            if (!existChestProtect(world, x, y, z)) {
                Material chestType = world.getBlockAt(x, y, z).getType();
                int doubleChestX = 0;
                int doubleChestY = 0;
                int doubleChestZ = 0;
                boolean exist = false;
                if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x - 1, y, z)) {
                        doubleChestX = x - 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                    if (existChestProtect(world, x + 1, y, z)) {
                        doubleChestX = x + 1;
                        doubleChestY = y;
                        doubleChestZ = z;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z - 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z - 1;
                        exist = true;
                    }
                } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                    if (existChestProtect(world, x, y, z + 1)) {
                        doubleChestX = x;
                        doubleChestY = y;
                        doubleChestZ = z + 1;
                        exist = true;
                    }
                }
                if (exist) {
                    FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, doubleChestX, doubleChestY, doubleChestZ));
                    UUID uuid = UUID.fromString(chestCfg.getString(".Owner"));
                    if (p.getUniqueId().equals(uuid)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                FileConfiguration chestCfg = YamlConfiguration.loadConfiguration(chestProtectFile(world, x, y, z));
                UUID uuid = UUID.fromString(chestCfg.getString(".Owner"));
                if (p.getUniqueId().equals(uuid)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when any of the four horizontal neighbours has the same material as this block.
     * The else-if chain stops at the first match, so chestAmount is only ever 0 or 1; for example,
     * a chest at x with another chest at x+1 gives 1 and returns true.
     */
    public boolean isDoublechest(World world, int x, int y, int z) {
        Material chestType = world.getBlockAt(x, y, z).getType();
        int chestAmount = 0;
        if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
            chestAmount++;
        } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
            chestAmount++;
        } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
            chestAmount++;
        } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
            chestAmount++;
        }
        if (chestAmount == 1) {
            return true;
        } else {
            return false;
        }
    }

    // Check if a player can destroy the other chest if this is broken
    public boolean canDestroyOtherChest(Player p, World world, int x, int y, int z) {
        // Asks WorldGuard about the first same-material neighbour only, checked in the order x-1,
        // x+1, z-1, z+1. Returns false when no neighbour matches, and true when one matches and
        // WorldGuard is not loaded.
        Material chestType = world.getBlockAt(x, y, z).getType();
        boolean can = false;
        if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
            if (canBuild(p, new Location(world, x - 1, y, z))) {
                can = true;
            }
        } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
            if (canBuild(p, new Location(world, x + 1, y, z))) {
                can = true;
            }
        } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
            if (canBuild(p, new Location(world, x, y, z - 1))) {
                can = true;
            }
        } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
            if (canBuild(p, new Location(world, x, y, z + 1))) {
                can = true;
            }
        }
        return can;
    }

    /**
     * True when the block has its own record, or when the first neighbour of the same material
     * holds one. Example: a double chest at x=10 and x=11, protected from x=11, has its file at
     * x=11. Asked about x=10, the own file is missing, x-1 (9) is not a chest, x+1 (11) matches
     * and has a file, so the result is true.
     */
    public boolean existXYZDoublechestProtect(World world, int x, int y, int z) {
        if (!existChestProtect(world, x, y, z)) {
            boolean exist = false;
            Material chestType = world.getBlockAt(x, y, z).getType();
            if (world.getBlockAt(x - 1, y, z).getType().equals(chestType)) {
                if (existChestProtect(world, x - 1, y, z)) {
                    exist = true;
                }
            } else if (world.getBlockAt(x + 1, y, z).getType().equals(chestType)) {
                if (existChestProtect(world, x + 1, y, z)) {
                    exist = true;
                }
            } else if (world.getBlockAt(x, y, z - 1).getType().equals(chestType)) {
                if (existChestProtect(world, x, y, z - 1)) {
                    exist = true;
                }
            } else if (world.getBlockAt(x, y, z + 1).getType().equals(chestType)) {
                if (existChestProtect(world, x, y, z + 1)) {
                    exist = true;
                }
            }
            return exist;

        } else {
            return true;
        }
    }

    /**
     * Checks only whether a file exists at these exact coordinates, without looking at the block
     * itself or its neighbours.
     */
    public boolean existChestProtect(World world, int x, int y, int z) {
        if (chestProtectFile(world, x, y, z).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the world name exactly and case-sensitively against Disabled_Worlds. A missing list
     * reads as empty, so every world is then allowed.
     */
    public boolean worldIsAllowed(World world) {
        List<String> disabledWorlds = getConfig().getStringList("Disabled_Worlds");
        if (disabledWorlds.contains(world.getName())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses WorldGuard's build check when WorldGuard is loaded and returns true otherwise, so
     * without WorldGuard no region ever blocks protection.
     */
    public boolean canBuild(Player p, Block block) {
        if (getWorldGuard() != null) {
            return getWorldGuard().canBuild(p, block);
        } else {
            return true;
        }
    }
    /**
     * Location overload used for neighbour positions, which have no Block at hand; it falls back
     * to true in the same way.
     */
    public boolean canBuild(Player p, Location loc) {
        if (getWorldGuard() != null) {
            return getWorldGuard().canBuild(p, loc);
        } else {
            return true;
        }
    }

    /**
     * Each message getter reads its text from config.yml and turns every & into §, the character
     * Minecraft uses for colour and format codes: "&aDone" becomes "§aDone". An & meant to be
     * shown literally is converted too.
     */
    public String getPrefix() {
        return getConfig().getString("Prefix").replace("&", "§");
    }

    public String getPlayerHasNoPermissions() {
        return getConfig().getString("PlayerHasNoPermissions").replace("&", "§");
    }

    public String getBlockIsNotAChest() {
        return getConfig().getString("BlockIsNotAChest").replace("&", "§");
    }

    public String getChestStandInARegion() {
        return getConfig().getString("ChestStandInARegion").replace("&", "§");
    }

    public String getChestAlreadyProtected() {
        return getConfig().getString("ChestAlreadyProtected").replace("&", "§");
    }

    public String getChestIsntProtected() {
        return getConfig().getString("ChestIsntProtected").replace("&", "§");
    }

    public String getPlayerIsAlreadyMember() {
        return getConfig().getString("PlayerIsAlreadyMember").replace("&", "§");
    }

    /**
     * %playername% is replaced after the colour pass, so an & inside the inserted name stays as it
     * is.
     */
    public String getPlayerWasNeverOnThisServer(String playerName) {
        return getConfig().getString("PlayerWasNeverOnThisServer").replace("&", "§").replace("%playername%", playerName);
    }

    public String getChestownerCantBeAddedAsMember() {
        return getConfig().getString("ChestownerCantBeAddedAsMember").replace("&", "§");
    }

    public String getChestIsNotProtected() {
        return getConfig().getString("ChestIsNotProtected").replace("&", "§");
    }

    public String getPlayerDontExistAsMemberOfThisChest(String playerName) {
        return getConfig().getString("PlayerDontExistAsMemberOfThisChest").replace("&", "§").replace("%playername%", playerName);
    }

    public String getPlayerIsOwnerNotMember() {
        return getConfig().getString("PlayerIsOwnerNotMember").replace("&", "§");
    }

    public String getPlayerIsNotChestowner() {
        return getConfig().getString("PlayerIsNotChestowner").replace("&", "§");
    }

    public String getCommandTooManyArguments() {
        return getConfig().getString("CommandTooManyArguments").replace("&", "§");
    }

    public String getCurrentWorldIsBlacklisted() {
        return getConfig().getString("CurrentWorldIsBlacklisted").replace("&", "§");
    }

    public String getChestIsNowUnprotected() {
        return getConfig().getString("ChestIsNowUnprotected").replace("&", "§");
    }

    public String getOtherChestStandInARegion() {
        return getConfig().getString("OtherChestStandInARegion").replace("&", "§");
    }

    public String getChestIsNowProtected() {
        return getConfig().getString("ChestIsNowProtected").replace("&", "§");
    }

    public String getTheChestownerIs(String playerName) {
        // Used for the owner line of info. The name comes from either the online or the offline
        // lookup of the stored UUID.
        return getConfig().getString("TheChestownerIs").replace("&", "§").replace("%playername%", playerName);
    }

    public String getHereAreTheMembers() {
        return getConfig().getString("HereAreTheMembers").replace("&", "§");
    }

    public String getPlayerIsNowMember(String playerName) {
        return getConfig().getString("PlayerIsNowMember").replace("&", "§").replace("%playername%", playerName);
    }

    public String getMemberHasBeenRemoved(String playerName) {
        return getConfig().getString("MemberHasBeenRemoved").replace("&", "§").replace("%playername%", playerName);
    }

    /**
     * Read at enable and again after reload. After a reload it only decides whether the Metrics
     * warnings are shown.
     */
    public boolean getMetrics() {
        return getConfig().getBoolean("Use_Metrics");
    }

    /**
     * Looks WorldGuard up on every call instead of caching it, so canBuild follows whatever the
     * plugin manager holds at that moment. A plugin registered under that name but of another
     * class counts as absent, and any Exception during the lookup is printed and also gives null.
     */
    public WorldGuardPlugin getWorldGuard() {
        try {
            Plugin plugin = getServer().getPluginManager().getPlugin("WorldGuard");

            if (plugin == null || !(plugin instanceof WorldGuardPlugin)) {
                return null;
            }
            return (WorldGuardPlugin) plugin;
        } catch (Exception exc) {
            System.err.println("Can't find WorldGuard. Irgnore it.");
            return null;
        }
    }

    /**
     * Same lookup as getWorldGuard but for WorldEdit: null when it is not loaded, when it is of
     * another class, or when the lookup throws.
     */
    public WorldEditPlugin getWorldEdit() {
        try {
            Plugin plugin = getServer().getPluginManager().getPlugin("WorldEdit");

            if (plugin == null || !(plugin instanceof WorldEditPlugin)) {
                return null;
            }
            return (WorldEditPlugin) plugin;
        } catch (Exception exc) {
            System.err.println("Can't find WorldEdit. Irgnore it.");
            return null;
        }
    }

}
