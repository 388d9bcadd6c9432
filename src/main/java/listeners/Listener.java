/*
 * Enforces chest protection in the worlds that Main allows: right-clicks, breaks and placements of
 * chests or trapped chests are checked against protection records kept by Main, and explosions
 * leave protected chests out of the blocks they destroy. Each handler reads the block's world and
 * coordinates, asks Main whether a protection exists there, and then either lets owners or players
 * with admin permissions proceed or cancels the event. When it cancels, it tells the player who
 * owns the chest. Members are let through only when opening a chest, not when breaking or placing.
 */
package listeners;

import java.util.Iterator;

import main.Main;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class Listener implements org.bukkit.event.Listener {

	/**
	 * Plugin instance that holds the protection records, the world filter and the message texts;
	 * every handler delegates to it.
	 */
	Main main;

	public Listener(Main m) {
		main = m;
		// Registration happens in the constructor, so creating the listener is enough to activate
		// all four handlers.
		main.getServer().getPluginManager().registerEvents(this, main);
	}

	// When a player opens a protected chest
	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		// Only right-clicks on a block are checked, so getClickedBlock is non-null below; clicks
		// in the air and left clicks pass through.
		if (e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			if (main.worldIsAllowed(e.getPlayer().getWorld())
					&& (e.getClickedBlock().getType().equals(Material.CHEST) || e.getClickedBlock()
							.getType().equals(Material.TRAPPED_CHEST))) {
				Player p = e.getPlayer();
				int x = e.getClickedBlock().getX();
				int y = e.getClickedBlock().getY();
				int z = e.getClickedBlock().getZ();
				World world = e.getPlayer().getWorld();

				// Chests with no protection at this position are left alone.
				if (main.existXYZDoublechestProtect(world, x, y, z)) {
					if (main.isOwnerChestProtect(p, world, x, y, z)
							|| main.isMemberChestProtect(p, world, x, y, z)
							|| p.hasPermission("chestprotect.admin.showIn")
							|| p.hasPermission("chestprotect.*")) {
						// Explicitly clears cancellation, so a permitted player can open the chest
						// even if another handler cancelled the event earlier.
						e.setCancelled(false);
					} else {
						e.setCancelled(true);

						// The owner is looked up among online players first; if that returns null,
						// getOfflinePlayer still supplies a name for the message.
						Player owner = main.getServer().getPlayer(
								main.getOwnerChestProtect(world, x, y, z));
						if (owner != null) {
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(owner.getName()));
						} else {
							OfflinePlayer ownerOFF = main.getServer()
									.getOfflinePlayer(
											main.getOwnerChestProtect(world, x,
													y, z));
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(ownerOFF
											.getName()));
						}
					}
				}
			}
		}
	}

	// When a player tries to break a protected chest
	@EventHandler
	public void onBlockBreak(BlockBreakEvent e) {
		if (main.worldIsAllowed(e.getPlayer().getWorld())
				&& (e.getBlock().getType().equals(Material.CHEST) || e
						.getBlock().getType().equals(Material.TRAPPED_CHEST))) {
			Player p = e.getPlayer();
			int x = e.getBlock().getX();
			int y = e.getBlock().getY();
			int z = e.getBlock().getZ();
			World world = e.getPlayer().getWorld();

			if (main.existXYZDoublechestProtect(world, x, y, z)) {
				// For a double chest, an authorised break does not call removeDoublechestProtect.
				// It only calls renameOldChestProtectFile, and only when existChestProtect finds a
				// record at this exact block.
				if (main.isDoublechest(world, x, y, z)) {
					if (main.isOwnerChestProtect(p, world, x, y, z)
							|| p.hasPermission("chestprotect.admin.break")
							|| p.hasPermission("chestprotect.*")) {
						if (main.existChestProtect(world, x, y, z)) {
							main.renameOldChestProtectFile(world, x, y, z);
						}
					} else {
						e.setCancelled(true);

						Player owner = main.getServer().getPlayer(
								main.getOwnerChestProtect(world, x, y, z));
						if (owner != null) {
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(owner.getName()));
						} else {
							OfflinePlayer ownerOFF = main.getServer()
									.getOfflinePlayer(
											main.getOwnerChestProtect(world, x,
													y, z));
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(ownerOFF
											.getName()));
						}
					}
				} else {
					if (main.isOwnerChestProtect(p, world, x, y, z)
							|| p.hasPermission("chestprotect.admin.break")
							|| p.hasPermission("chestprotect.*")) {

						// For a single chest, an authorised break drops the protection and
						// confirms this to the player.
						main.removeDoublechestProtect(world, x, y, z);
						p.sendMessage(main.getPrefix()
								+ main.getChestIsNowUnprotected());
					} else {
						e.setCancelled(true);

						Player owner = main.getServer().getPlayer(
								main.getOwnerChestProtect(world, x, y, z));
						if (owner != null) {
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(owner.getName()));
						} else {
							OfflinePlayer ownerOFF = main.getServer()
									.getOfflinePlayer(
											main.getOwnerChestProtect(world, x,
													y, z));
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(ownerOFF
											.getName()));
						}
					}
				}
			}
		}
	}

	// When a player tries to place a chest next to a protected chest
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		if (main.worldIsAllowed(e.getPlayer().getWorld())
				&& (e.getBlock().getType().equals(Material.CHEST) || e
						.getBlock().getType().equals(Material.TRAPPED_CHEST))) {
			Player p = e.getPlayer();
			int x = e.getBlock().getX();
			int y = e.getBlock().getY();
			int z = e.getBlock().getZ();
			World world = e.getPlayer().getWorld();

			if (main.existXYZDoublechestProtect(world, x, y, z)) {
				// When canDestroyOtherChest is false, the placement is refused outright with a
				// region message, whatever the player's permissions.
				if (main.canDestroyOtherChest(p, world, x, y, z)) {
					// Empty branch: owners and admins place the chest normally.
					if (main.isOwnerChestProtect(p, world, x, y, z)
							|| p.hasPermission("chestprotect.admin.place")
							|| p.hasPermission("chestprotect.*")) {

					} else {
						e.setCancelled(true);
						// Resends the inventory so the client again shows the chest item that the
						// cancelled placement would have used.
						p.updateInventory();

						Player owner = main.getServer().getPlayer(
								main.getOwnerChestProtect(world, x, y, z));
						if (owner != null) {
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(owner.getName()));
						} else {
							OfflinePlayer ownerOFF = main.getServer()
									.getOfflinePlayer(
											main.getOwnerChestProtect(world, x,
													y, z));
							p.sendMessage(main.getPrefix()
									+ main.getTheChestownerIs(ownerOFF
											.getName()));
						}
					}
				} else {
					e.setCancelled(true);
					p.updateInventory();
					p.sendMessage(main.getOtherChestStandInARegion());
				}
			}
		}
	}

	// When an explosion would destroy a protected chest
	@EventHandler
	public void onExplode(EntityExplodeEvent e) {
		// The world is taken from the explosion's location rather than from each block.
		if (main.worldIsAllowed(e.getLocation().getWorld())) {
			Iterator<Block> iter = e.blockList().iterator();

			while (iter.hasNext()) {
				Block block = iter.next();
				Material blockType = block.getType();
				if (blockType.equals(Material.CHEST)
						|| blockType.equals(Material.TRAPPED_CHEST)) {
					if (main.existXYZDoublechestProtect(block.getWorld(),
							block.getX(), block.getY(), block.getZ())) {
						// Removing through the iterator avoids a ConcurrentModificationException.
						// Protected chests survive the explosion, and every other block in the
						// list is still destroyed.
						iter.remove();
					}
				}
			}
		}
	}
}
