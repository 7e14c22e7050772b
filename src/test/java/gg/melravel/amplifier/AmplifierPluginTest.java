package gg.melravel.amplifier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmplifierPluginTest {
    @TempDir
    File folder;

    @Test
    void enablesAndAnswersVersion() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.join("Alice").run("op Alice", "as Alice amplifier version");
            s.await("Alice <- chat: Running Amplifier v1.0.31");
            assertTrue(s.server.getPluginManager().getPlugins().get(0).isEnabled());
        }
        assertTrue(new File(folder, "plugins/Amplifier/data.yml").exists());
    }

    @Test
    void disablesItselfWithoutVoiceChat() throws Exception {
        try (StandIn s = new StandIn(folder, false)) {
            s.await("[SEVERE] [Amplifier] Voice chat service not found! Plugin will be disabled.");
            assertFalse(s.server.getPluginManager().getPlugins().get(0).isEnabled());
        }
    }
}
