/*
 * Exercises the ChestProtect plug-in end to end by typing console lines into a StandInServer
 * (join, perm, block, look, cmd, open, break, place, explode, install, region) and comparing what
 * was printed and the files written under plugins/ChestProtect. The set-up clears plugins/, hooks
 * a handler onto the Bukkit logger and enables the plug-in. It then leaves Alice, Bob and Eve
 * online with the standard permission and Alice looking at a single chest at world 0 64 0. All
 * console output goes into one shared buffer that run() empties before each batch, so each
 * assertion sees only that batch's lines. A player message reads "[name] " plus the prefix P and
 * the text, and the tests expect "cancelled", "opened", "placed" or "broken" after an event.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.StandInServer;

// Drives the plug-in as the stand-in server loads it, with the server's console lines. The tests run in
// target/test-run, and each starts without a plugins/ folder.
class ChestProtectTest {
    /**
     * The default message prefix as it reaches the output; Player.sendMessage strips each "§" and
     * the character after it, so colour codes never show.
     */
    private static final String P = "[ChestProtect] ";
    private static final Path CONFIG = Path.of("plugins/ChestProtect/config.yml");
    /**
     * One YAML record per protected chest, named after its world and block position; OTHER_RECORD
     * is the name the neighbouring half at x = 1 would get.
     */
    private static final Path RECORD = Path.of("plugins/ChestProtect/Chests/world_0_64_0.yml");
    private static final Path OTHER_RECORD = Path.of("plugins/ChestProtect/Chests/world_1_64_0.yml");

    /**
     * Shared by every server this test builds, since enable() hands it to each new StandInServer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Holds only each record's raw message, unformatted, so tests match the exact logged text.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    /**
     * Both are replaced by each enable() call, so after a test re-enables, run() and main refer to
     * the new server.
     */
    private StandInServer server;
    private Main main;

    @BeforeEach
    void start() throws Exception {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                // A walk lists a folder before its contents, so reverse order deletes files first
                // and leaves each folder empty by the time File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Added before enable() so the enable messages are caught; the Bukkit logger is static and
        // shared, hence the removal after each test.
        Bukkit.getLogger().addHandler(logHandler);
        enable();
        run("join Alice", "join Bob", "join Eve", "perm Alice chestprotect.standard", "perm Bob chestprotect.standard",
                "perm Eve chestprotect.standard", "block world 0 64 0 chest", "look Alice 0 64 0");
    }

    @AfterEach
    void removeLogHandler() {
        Bukkit.getLogger().removeHandler(logHandler);
    }

    private void enable() throws Exception {
        server = new StandInServer(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // Loading through the test's own class loader makes the plug-in's Main the same class as
        // the one named here, so the cast holds.
        main = (Main) server.load(getClass().getClassLoader());
    }

    // Runs console lines and gives what the server printed meanwhile.
    private String run(String... lines) {
        // Clearing first keeps output from earlier batches out of the result.
        bytes.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Swaps System.err for a buffer while the action runs and restores it in finally, even if the
     * action throws; the metrics and console-refusal notices are printed there rather than to a
     * player or the log.
     */
    private String stderrOf(Executable action) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private void protectDoubleChest() {
        // The new chest at 1 64 0 pairs with the one at 0 64 0; Alice still looks at 0 64 0, so
        // the record lands in RECORD.
        run("block world 1 64 0 chest", "cmd Alice /chest protect");
    }

    private Material typeAt(int x, int y, int z) {
        // getBlockAt creates an AIR block for a position never set, so an empty spot reads AIR,
        // never null.
        return main.getServer().getPlayer("Alice").getWorld().getBlockAt(x, y, z).getType();
    }

    private static void setConfig(String key, String value) throws IOException {
        // (?m) lets ^ and $ match at each line, and replaceFirst changes only the first line that
        // starts with the key, e.g. "Use_Metrics: true" becomes "Use_Metrics: false"; the value is
        // written as a raw YAML literal.
        Files.writeString(CONFIG, Files.readString(CONFIG).replaceFirst("(?m)^" + key + ":.*$", key + ": " + value));
    }

    @Test
    void startsWithItsConfigAndStops() throws Throwable {
        assertTrue(log.contains("[ChestProtect] Plugin version 1.0 enabled!"));
        // The Metrics class logs one "[Metrics] Started for ChestProtect ..." line when started.
        assertTrue(log.stream().anyMatch(line -> line.contains("Metrics") && line.contains("ChestProtect")));
        // The first enable writes the default config, since set-up removed plugins/.
        assertTrue(Files.readString(CONFIG).contains("Use_Metrics: true"));
        // The listener is registered once: one refusal, one message.
        run("cmd Alice /chest protect");
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("open Eve 0 64 0"));

        setConfig("Use_Metrics", "false");
        log.clear();
        // The second enable reads the edited file and reports the disabled metrics on stderr, not
        // through the logger.
        assertTrue(stderrOf(this::enable).contains("[ChestProtect] Metrics are disabled!"));
        assertFalse(log.stream().anyMatch(line -> line.startsWith("[Metrics]")));
        // The file keeps the edited value, so enabling does not overwrite it with the defaults.
        assertTrue(Files.readString(CONFIG).contains("Use_Metrics: false"));
        server.stop();
        assertTrue(log.contains("[ChestProtect] Plugin version 1.0 disabled!"));
    }

    @Test
    void helpShowsCreditsAndReloadByPermission() {
        String help = run("cmd Alice /chest");
        // Without the reload permission the help opens with the credits and leaves out /chest
        // reload.
        assertTrue(help.startsWith("[Alice] Coded by:"));
        assertTrue(help.contains(P + "/chest remove <Player>"));
        assertFalse(help.contains("reload"));

        run("perm Bob chestprotect.admin.reload");
        String adminHelp = run("cmd Bob /chest");
        assertFalse(adminHelp.contains("Coded by"));
        // With the reload permission the credits go and the reload line comes last.
        assertTrue(adminHelp.endsWith(P + "/chest reload\n"));

        // An unknown subcommand, with or without a further word, gives the same four-line help.
        assertEquals(4, run("cmd Alice /chest what").lines().count());
        assertEquals(4, run("cmd Alice /chest what ever").lines().count());
        // add and remove without a name give only their own usage line.
        assertEquals("[Alice] " + P + "/chest add <Player>\n", run("cmd Alice /chest add"));
        assertEquals("[Alice] " + P + "/chest remove <Player>\n", run("cmd Alice /chest remove"));
    }

    @Test
    void protectWritesOneRecordPerChest() throws IOException {
        // A file where the Chests folder belongs fails the save, and the player is told so.
        Files.writeString(RECORD.getParent(), "");
        assertEquals("[Alice] " + P + "The chest file could not be saved!\n", run("cmd Alice /chest protect"));
        // With the blocking file gone, the next save can create the folder.
        Files.delete(RECORD.getParent());
        assertEquals("[Alice] " + P + "The chest is now protected.\n", run("cmd Alice /chest protect"));
        String record = Files.readString(RECORD);
        // The owner is stored by UUID under a key that ends in ".Owner".
        assertTrue(record.contains(".Owner: " + main.getServer().getPlayer("Alice").getUniqueId()));
        assertTrue(record.contains(".Members: []"));
        assertEquals("[Alice] " + P + "This chest is protected already.\n", run("cmd Alice /chest protect"));

        run("block world 1 64 0 chest", "look Alice 1 64 0");
        // Alice now looks at the other half, yet the pair is found protected and no second record
        // is written.
        assertEquals("[Alice] " + P + "This chest is protected already.\n", run("cmd Alice /chest protect"));
        assertFalse(Files.exists(OTHER_RECORD));

        run("block world 5 64 0 trapped_chest", "look Alice 5 64 0");
        // A trapped chest is protectable too; at x = 5 it has no neighbour.
        assertEquals("[Alice] " + P + "The chest is now protected.\n", run("cmd Alice /chest protect"));
        run("block world 6 64 0 stone", "look Alice 6 64 0");
        assertEquals("[Alice] " + P + "The block you look at is not a chest.\n", run("cmd Alice /chest protect"));
    }

    @Test
    void infoNamesOwnerAndMembers() {
        run("look Bob 0 64 0");
        assertEquals("[Bob] " + P + "This chest is not protected.\n", run("cmd Bob /chest info"));
        run("cmd Alice /chest protect");
        // With no members the list reads "none".
        assertEquals("[Bob] " + P + "This chest belongs to Alice.\n[Bob] " + P + "Members: none\n",
                run("cmd Bob /chest info"));
        run("cmd Alice /chest add Bob", "cmd Alice /chest add Eve", "quit Alice");
        // The owner is offline now and still named.
        assertEquals("[Bob] " + P + "This chest belongs to Alice.\n[Bob] " + P + "Members: Bob, Eve\n",
                run("cmd Bob /chest info"));
        // Carl joins without any permission and is still refused; protection does not depend on
        // the opener's permissions.
        assertEquals("[Carl] " + P + "This chest belongs to Alice.\ncancelled\n", run("join Carl", "open Carl 0 64 0"));
    }

    @Test
    void addTakesOnlinePlayersAndThoseWhoPlayedBefore() throws IOException {
        // Members can only be added to a protected chest.
        assertEquals("[Alice] " + P + "The chest you look at is not protected.\n", run("cmd Alice /chest add Bob"));
        run("cmd Alice /chest protect");
        // "Bo" resolves to Bob because Server.getPlayer falls back to the first online name that
        // starts with it.
        assertEquals("[Alice] " + P + "Bob is now a member of this chest.\n", run("cmd Alice /chest add Bo"));
        assertEquals("[Alice] " + P + "That player is a member of this chest already.\n", run("cmd Alice /chest add Bob"));
        run("quit Eve");
        // Eve has quit but has joined before, so she is found as an offline player.
        assertEquals("[Alice] " + P + "Eve is now a member of this chest.\n", run("cmd Alice /chest add Eve"));
        // getOfflinePlayer looks names up in lower case, so "eve" is the same player and UUID as
        // "Eve".
        assertEquals("[Alice] " + P + "That player is a member of this chest already.\n", run("cmd Alice /chest add eve"));
        // Carl never joined, so hasPlayedBefore is false.
        assertEquals("[Alice] " + P + "Carl has never played on this server.\n", run("cmd Alice /chest add Carl"));
        assertEquals("[Alice] " + P + "The owner of a chest cannot be made its member.\n", run("cmd Alice /chest add Alice"));
        run("look Bob 0 64 0");
        assertEquals("[Bob] " + P + "Only the owner of this chest may do that.\n", run("cmd Bob /chest add Eve"));
        // The record lists exactly the two members, Bob and Eve, as YAML items; the refused adds
        // wrote nothing.
        assertEquals(2, Files.readString(RECORD).lines().filter(line -> line.startsWith("- ")).count());
    }

    @Test
    void removeMirrorsAdd() {
        run("cmd Alice /chest protect", "cmd Alice /chest add Bob", "cmd Alice /chest add Eve", "quit Eve");
        assertEquals("[Alice] " + P + "Bob is no longer a member of this chest.\n", run("cmd Alice /chest remove Bob"));
        assertEquals("[Alice] " + P + "Bob is not a member of this chest.\n", run("cmd Alice /chest remove Bob"));
        assertEquals("[Alice] " + P + "Eve is no longer a member of this chest.\n", run("cmd Alice /chest remove Eve"));
        assertEquals("[Alice] " + P + "Eve is not a member of this chest.\n", run("cmd Alice /chest remove Eve"));
        // Removing checks that the player has joined before, as adding does.
        assertEquals("[Alice] " + P + "Carl has never played on this server.\n", run("cmd Alice /chest remove Carl"));
        assertEquals("[Alice] " + P + "You own this chest, so you are not one of its members.\n",
                run("cmd Alice /chest remove Alice"));
        // Once removed, Bob is refused like any stranger.
        assertEquals("[Bob] " + P + "This chest belongs to Alice.\ncancelled\n", run("open Bob 0 64 0"));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Throwable {
        assertEquals("[Alice] " + P + "You have no permission to do that.\n", run("cmd Alice /chest reload"));
        run("perm Alice chestprotect.admin.reload");
        // Quoted so the trailing space survives; the &2 colour code does not reach the output.
        setConfig("Prefix", "'&2[Chests] '");
        setConfig("Use_Metrics", "false");
        // Reloading reads the metrics setting again and reports it on stderr.
        assertTrue(stderrOf(() -> run("cmd Alice /chest reload")).contains("Metrics are disabled!"));
        // The lambda drops run()'s result, so the reload batch's output is read from the buffer
        // itself.
        String told = bytes.toString(StandardCharsets.UTF_8);
        assertEquals(3, told.lines().count());
        assertTrue(told.endsWith("[Alice] [Chests] reloaded!\n"));
    }

    @Test
    void guardsRefuseWithoutPermissionInDisabledWorldsAndTooManyArguments() throws Throwable {
        run("join Nobody", "look Nobody 0 64 0");
        assertEquals("[Nobody] " + P + "You have no permission to do that.\n", run("cmd Nobody /chest protect"));
        // Three words after /chest are one too many for add.
        assertEquals("[Alice] " + P + "Too many arguments. Type /chest for help.\n", run("cmd Alice /chest add Bob x"));
        // The console is refused because only players may use the command.
        assertTrue(stderrOf(() -> run("console /chest")).contains("You must be a player"));

        run("cmd Alice /chest protect");
        setConfig("Disabled_Worlds", "[world]");
        // reloadConfig rereads the edited file without enabling the plug-in again.
        main.reloadConfig();
        // In a disabled world even info is refused.
        assertEquals("[Alice] " + P + "Chests cannot be protected in this world.\n", run("cmd Alice /chest info"));
        assertEquals("opened\n", run("open Eve 0 64 0"));
        // Eve may place beside the protected chest there.
        assertEquals("placed\n", run("place Eve 1 64 0 chest"));
        // Nothing is spared in a disabled world.
        assertEquals("destroyed CHEST 0 64 0\ndestroyed CHEST 1 64 0\n", run("explode world 0 64 0"));
        // The explosion removed the chest, so it is set back before Eve breaks it.
        run("block world 0 64 0 chest");
        assertEquals("broken\n", run("break Eve 0 64 0"));
        // Breaking in a disabled world leaves the record in place.
        assertTrue(Files.exists(RECORD));
    }

    @Test
    void onlyOwnerMembersAndAdminsOpen() {
        // Player.hasPermission matches nodes exactly, so Root opening shows that the
        // chestprotect.* node is asked for by name.
        run("cmd Alice /chest protect", "cmd Alice /chest add Bob", "block world 1 64 0 chest", "join Admin", "join Root",
                "perm Admin chestprotect.admin.showIn", "perm Root chestprotect.*");
        // Bob, a member, opens both halves; Admin opens with the showIn permission alone.
        assertEquals("opened\nopened\nopened\nopened\nopened\n",
                run("open Alice 0 64 0", "open Bob 1 64 0", "open Bob 0 64 0", "open Admin 1 64 0", "open Root 0 64 0"));
        // The refusal at the half without the record names the same owner.
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("open Eve 1 64 0"));
    }

    @Test
    void breakingUnprotectsSingleChestsAndMovesDoubleChestRecords() throws IOException {
        run("cmd Alice /chest protect");
        assertEquals("[Bob] " + P + "This chest belongs to Alice.\ncancelled\n", run("break Bob 0 64 0"));
        // The owner's break removes the protection of a single chest and its record.
        assertEquals("[Alice] " + P + "The chest is no longer protected.\nbroken\n", run("break Alice 0 64 0"));
        assertFalse(Files.exists(RECORD));

        // This protects the chest at 0 64 0 alone; the chest added at 1 64 0 then pairs with it.
        run("block world 0 64 0 chest", "cmd Alice /chest protect", "block world 1 64 0 chest", "join Admin",
                "perm Admin chestprotect.admin.break");
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("break Eve 1 64 0"));
        // Breaking the half without the record leaves the record alone.
        String record = Files.readString(RECORD);
        assertEquals("broken\n", run("break Admin 1 64 0"));
        assertEquals(record, Files.readString(RECORD));
        // Breaking the half with the record moves it to the other half, which stays protected.
        run("block world 1 64 0 chest");
        assertEquals("broken\n", run("break Alice 0 64 0"));
        assertFalse(Files.exists(RECORD));
        // The record moves unchanged under the other half's name.
        assertEquals(record, Files.readString(OTHER_RECORD));
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("open Eve 1 64 0"));
    }

    @Test
    void placingBesideAProtectedChestNeedsOwnerAdminAndBuildRights() {
        run("cmd Alice /chest protect");
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("place Eve 1 64 0 chest"));
        // A cancelled place leaves the block AIR.
        assertEquals(Material.AIR, typeAt(1, 64, 0));
        run("join Admin", "perm Admin chestprotect.admin.place");
        // The place permission lets Admin put a chest at 0 64 1, beside the protected one.
        assertEquals("placed\n", run("place Admin 0 64 1 chest"));
        assertEquals("placed\n", run("place Alice 1 64 0 chest"));
        // The owner's second half gets no record of its own; the pair shares RECORD.
        assertFalse(Files.exists(OTHER_RECORD));

        // The region from -1 60 -1 to 0 70 0 covers both 0 64 0 and -1 64 0, and only Bob may
        // build there.
        run("install WorldGuard", "region world -1 60 -1 0 70 0 Bob");
        // This refusal carries no prefix.
        assertEquals("[Alice] The chest beside it stands in a region where you may not build.\ncancelled\n",
                run("place Alice -1 64 0 chest"));
        assertEquals(Material.AIR, typeAt(-1, 64, 0));
    }

    @Test
    void explosionsSpareProtectedChests() {
        protectDoubleChest();
        run("block world 0 65 0 stone", "block world 1 65 0 trapped_chest", "block world 2 64 2 chest");
        // The blast at 1 65 1 destroys the stone, the trapped chest and the unprotected chest at 2
        // 64 2, and spares the protected pair.
        assertEquals("destroyed STONE 0 65 0\ndestroyed TRAPPED_CHEST 1 65 0\ndestroyed CHEST 2 64 2\n",
                run("explode world 1 65 1"));
        // Only the protected pair is left near the second blast, so nothing is destroyed.
        assertEquals("", run("explode world 0 64 0"));
    }

    @Test
    void worldGuardAndWorldEditAreFoundOnlyWhenInstalled() {
        // With neither plug-in installed both getters give null.
        assertNull(main.getWorldGuard());
        assertNull(main.getWorldEdit());
        // The region covers only 0 64 0, and Bob is its sole member.
        run("install WorldGuard", "install WorldEdit", "region world 0 64 0 0 64 0 Bob");
        assertSame(main.getServer().getPluginManager().getPlugin("WorldGuard"), main.getWorldGuard());
        assertSame(main.getServer().getPluginManager().getPlugin("WorldEdit"), main.getWorldEdit());
        assertEquals("[Alice] " + P + "This chest stands in a region where you may not build.\n",
                run("cmd Alice /chest protect"));
        run("look Bob 0 64 0");
        // Bob, a region member, may protect the same chest.
        assertEquals("[Bob] " + P + "The chest is now protected.\n", run("cmd Bob /chest protect"));
    }

    @Test
    void eitherHalfOfADoubleChestServesTheRecord() {
        protectDoubleChest();
        // Both now look at the half without the record.
        run("look Alice 1 64 0", "look Bob 1 64 0");
        // Adding through that half edits RECORD.
        assertEquals("[Alice] " + P + "Eve is now a member of this chest.\n", run("cmd Alice /chest add Eve"));
        assertEquals("[Bob] " + P + "This chest belongs to Alice.\n[Bob] " + P + "Members: Eve\n", run("cmd Bob /chest info"));
        assertEquals("opened\n", run("open Eve 1 64 0"));
        assertEquals("[Alice] " + P + "Eve is no longer a member of this chest.\n", run("cmd Alice /chest remove Eve"));
        // Removing through the same half takes Eve's access away again.
        assertEquals("[Eve] " + P + "This chest belongs to Alice.\ncancelled\n", run("open Eve 1 64 0"));
    }

    @Test
    void aTrappedChestBesideAChestIsNoOtherHalf() {
        run("cmd Alice /chest protect", "block world 1 64 0 trapped_chest", "look Bob 1 64 0");
        // A trapped chest does not pair with a normal chest, so it is unprotected and anyone may
        // open, break and place it.
        assertEquals("[Bob] " + P + "This chest is not protected.\n", run("cmd Bob /chest info"));
        assertEquals("opened\n", run("open Eve 1 64 0"));
        assertEquals("broken\n", run("break Eve 1 64 0"));
        assertEquals("placed\n", run("place Eve 1 64 0 trapped_chest"));
    }
}
