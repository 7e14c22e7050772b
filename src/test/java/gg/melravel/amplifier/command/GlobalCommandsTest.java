/*
 * Tests the server-wide commands: the global voice distance, the global mute, config reload and
 * the action-bar status line. Each test sends commands from the console or an op player through
 * StandIn. It then checks the chat, action-bar and voice lines in the output, as well as the
 * config.yml the plug-in saved.
 */
package gg.melravel.amplifier.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.amplifier.StandIn;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalCommandsTest {
    @TempDir
    File folder;

    YamlConfiguration saved() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/Amplifier/config.yml"));
    }

    @Test
    void globalVoiceDistanceIsSavedKeptAndUsed() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The new distance is both confirmed in chat and persisted under
            // voicechat.max-distance.
            s.run("as Alice setglobalvoicedistance 20").await("Alice <- chat: Global voice distance has been set to 20.0 blocks.");
            // 0.5 is below the minimum of 1.0, so it is refused and the saved value stays at 20.
            s.run("setglobalvoicedistance 0.5").await("CONSOLE <- chat: <red>Float must be between 1.0");
            assertEquals(20, saved().getDouble("voicechat.max-distance", 0));
        }
        // A second boot on the same folder reads 20 back. Alice has no distance of her own, so her
        // voice reaches Bob with distance 20.0.
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            s.run("speak Alice").await("Bob <- voice locational at (0.0, 64.0, 0.0) distance 20.0");
        }
    }

    @Test
    void muteAndUnmuteGlobalVoiceChatAreSavedAndRefusedTwice() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Unmuting while voice chat is already enabled is refused. The toggles are then
            // checked in both directions, with the saved voice-chat.enabled flag read after each
            // one.
            s.run("unmuteglobalvoicechat").await("CONSOLE <- chat: <red>Global voice chat already enabled");
            s.run("as Alice muteglobalvoicechat").await("Alice <- chat: <green>Global voice chat has been muted");
            // The default of true makes this check fail if the key was never written; the later
            // check uses false for the same reason.
            assertFalse(saved().getBoolean("voice-chat.enabled", true));
            s.run("muteglobalvoicechat").await("CONSOLE <- chat: <red>Global voice chat is not enabled");
            s.run("as Alice unmuteglobalvoicechat").await("Alice <- chat: <green>Global voice chat has been unmuted");
            assertTrue(saved().getBoolean("voice-chat.enabled", false));
        }
    }

    @Test
    void reloadReadsHandEditedConfig() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The file is edited while the plug-in runs, and only the reload command makes 30.0
            // take effect.
            StandIn.config(folder, "voicechat.max-distance", 30.0);
            s.run("reloadamplifierconfiguration").await("CONSOLE <- chat: Amplifier configuration reloaded successfully!");
            s.run("speak Alice").await("Bob <- voice locational at (0.0, 64.0, 0.0) distance 30.0");
        }
    }

    @Test
    void statusLineShowsMutedBroadcastingAndSuppressed() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The global mute is shown on the action bar of a player other than the one who muted
            // it.
            s.run("muteglobalvoicechat").await("Bob <- action bar: <red>Voice chat is globally muted!");
            // Broadcasting and a volume of 0 each produce their own status line, for Alice and Bob
            // respectively.
            s.run("unmuteglobalvoicechat", "startbroadcasting Alice", "setvolume 0 Bob");
            s.await("Alice <- action bar: <green>Your voice is currently being broadcasted!");
            s.await("Bob <- action bar: <red>Your voice is currently being suppressed!");
        }
    }

    @Test
    void statusLineShowsNothingWithoutItsTranslation() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // With the suppressed translation removed and the config reloaded, a volume of 0 must
            // produce no action bar for Bob.
            StandIn.config(folder, "translations.voicechat_suppressed", null);
            s.run("reloadamplifierconfiguration", "setvolume 0 Bob");
            // An absence cannot be awaited, so the test gives any status update 1.5 seconds to
            // appear before checking that none did.
            Thread.sleep(1500);
            assertTrue(s.since().stream().noneMatch(line -> line.startsWith("Bob <- action bar")));
        }
    }
}
