/*
 * Starts the plug-in in a temporary folder and checks how it enables, disables, and writes and
 * upgrades config.yml. Each test boots a fresh StandIn server. Several tests read the saved config
 * back from disk after close, so they see what the plug-in wrote while running or on shutdown.
 */
package gg.melravel.amplifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class AmplifierPluginTest {
    @TempDir
    File folder;

    @Test
    void enablesAndAnswersVersion() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.join("Alice").run("op Alice", "as Alice amplifier version");
            // await scans only the output since the last run, so the reply must come from this
            // version command.
            s.await("Alice <- chat: Running Amplifier v1.0.31");
            assertTrue(s.server.getPluginManager().getPlugins().get(0).isEnabled());
        }
        // This is checked after the try block, once close has stopped the server, so the player
        // data file must exist after shutdown.
        assertTrue(new File(folder, "plugins/Amplifier/data.yml").exists());
    }

    @Test
    void disablesItselfWithoutVoiceChat() throws Exception {
        // The second argument, false, starts the server without the voice chat service.
        try (StandIn s = new StandIn(folder, false)) {
            s.await("[SEVERE] [Amplifier] Voice chat service not found! Plugin will be disabled.");
            assertFalse(s.server.getPluginManager().getPlugins().get(0).isEnabled());
        }
    }

    YamlConfiguration saved() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/Amplifier/config.yml"));
    }

    @Test
    void serverIdIsGeneratedOnceAndKept() throws Exception {
        // The first boot writes config.yml with a generated ID, and closing at once is enough to
        // have it saved.
        new StandIn(folder).close();
        String id = saved().getString("redis.server-id");
        assertEquals(8, id.length());
        try (StandIn s = new StandIn(folder)) {
            // A second boot on the same folder must not log a fresh generation, and the stored ID
            // must still match the first one.
            assertTrue(s.since().stream().noneMatch(line -> line.contains("Generated a random ID")));
        }
        assertEquals(id, saved().getString("redis.server-id"));
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(ints = 1)
    void versionOneOrUnversionedConfigGetsTranslationsAndIsCurrent(Integer version) throws Exception {
        // The test runs once with the version key removed (null) and once with 1. The translations
        // section is removed too, so the upgrade has to add it back.
        StandIn.config(folder, "version", version);
        StandIn.config(folder, "translations", null);
        try (StandIn s = new StandIn(folder)) {
            s.await("Updating configuration file to version 2");
            // Neither the outdated warning nor an unknown-version message may appear for these two
            // inputs.
            assertTrue(s.since().stream().noneMatch(line -> line.contains("OUTDATED") || line.contains("Unknown config version")));
        }
        assertEquals(2, saved().getInt("version"));
        assertNotNull(saved().getString("translations.voicechat_suppressed"));
    }

    @Test
    void configOfAnotherVersionIsWarnedAboutButLoaded() throws Exception {
        // Version 3 is not upgraded from. The plug-in logs a severe warning but still uses the
        // file's values, as the 12.0 distance in Bob's voice line shows.
        StandIn.config(folder, "version", 3);
        StandIn.config(folder, "voicechat.max-distance", 12.0);
        try (StandIn s = new StandIn(folder)) {
            s.await("[SEVERE] [Amplifier] OUTDATED CONFIGURATION FILE");
            s.join("Alice", "Bob").run("speak Alice").await("distance 12.0");
        }
        // The file keeps version 3, which shows no upgrade rewrote it.
        assertEquals(3, saved().getInt("version"));
    }
}
