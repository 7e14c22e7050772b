/*
 * Tests the per-player commands that change voice settings: who may run them, which targets they
 * accept, what they reply and which values they refuse. Each case runs commands as an op player or
 * from the console. It then reads the VoicePlayer back through StandIn.settings, which returns the
 * cached object that the voice path reads.
 */
package gg.melravel.amplifier.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import gg.melravel.amplifier.StandIn;
import gg.melravel.amplifier.data.VoicePlayer;

import java.io.File;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class PlayerCommandsTest {
    @TempDir
    File folder;

    /**
     * Bundles a semicolon-separated command sequence, the chat reply expected after the last
     * command, and a check on the resulting settings.
     */
    static Arguments command(String lines, String reply, Predicate<VoicePlayer> changed) {
        return arguments(lines, reply, changed);
    }

    /**
     * Every row runs as Alice on herself. Two-command rows such as
     * startbroadcasting;stopbroadcasting check the reverse command after the forward one.
     */
    static Stream<Arguments> commands() {
        return Stream.of(
                command("startbroadcasting", "You are now broadcasting.", VoicePlayer::isBroadcasting),
                command("startbroadcasting;stopbroadcasting", "You are no longer broadcasting.", p -> !p.isBroadcasting()),
                command("setvoicedistance 8", "Your voice distance has been set to 8.0.", p -> p.getDistance() == 8),
                command("setvolume 2", "Your volume has been set to 2.0.", p -> p.getVolume() == 2),
                command("setpitch -5", "Your pitch has been set to -5.0.", p -> p.getPitch() == -5),
                command("mutevoicechat", "You have muted your voice chat.", p -> p.getWhoCanHear().isEmpty()),
                command("mutevoicechat;unmutevoicechat", "You have unmuted your voice chat.", p -> p.getWhoCanHear() == null),
                command("setdeafened true", "You have been deafened.", VoicePlayer::isDeafened),
                command("setreverb true", "Your reverb has been enabled.", VoicePlayer::shouldReverb));
    }

    @ParameterizedTest
    @MethodSource("commands")
    void playerChangesOwnSetting(String lines, String reply, Predicate<VoicePlayer> changed) throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Each part goes through its own run, so each command has finished before the next is
            // sent.
            for (String line : lines.split(";")) s.run("as Alice " + line);
            // await looks only at output since the last run, so the expected reply must come from
            // the final command of the row.
            s.await("Alice <- chat: " + reply);
            assertTrue(changed.test(s.settings("Alice")));
        }
    }

    @Test
    void targetsByNameAndAllAndFromConsole() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // A player name as the last argument targets that player, and Alice's own volume stays
            // at the default of 1.
            s.run("as Alice setvolume 3 Bob").await("Alice <- chat: Bob's volume has been set to 3.0.");
            assertEquals(3, s.settings("Bob").getVolume());
            assertEquals(1, s.settings("Alice").getVolume());
            // @a targets everyone, so Alice gets one reply for herself and a second one for Bob.
            s.run("as Alice setpitch 4 @a").await("Alice <- chat: Your pitch has been set to 4.0.");
            s.await("Alice <- chat: Bob's pitch has been set to 4.0.");
            // Given an explicit target, the console can run the command, and the reply goes to
            // CONSOLE.
            s.run("setdeafened true Bob").await("CONSOLE <- chat: Bob is now deafened.");
            assertTrue(s.settings("Bob").isDeafened());
            assertEquals(4, s.settings("Alice").getPitch());
        }
    }

    @Test
    void consoleWithoutTargetsChangesNothing() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Without a target the console has no player to change, so each of these nine commands
            // is refused.
            s.run("startbroadcasting", "stopbroadcasting", "setvoicedistance 8", "setvolume 2", "setpitch 5",
                    "mutevoicechat", "unmutevoicechat", "setdeafened true", "setreverb true");
            assertEquals(9, s.since().stream().filter("CONSOLE <- chat: <red>This command can only be used by players."::equals).count());
            assertEquals(1, s.settings("Alice").getVolume());
            assertFalse(s.settings("Bob").isDeafened());
        }
    }

    @Test
    void outOfRangeOrUnparsedArgumentsAreRefused() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Volume 11 and pitch -11 are out of range, a distance of -1 is refused, maybe is not
            // a boolean and a missing value cannot be parsed: five refusals in all.
            s.run("as Alice setvolume 11", "as Alice setpitch -11", "as Alice setvoicedistance -1", "as Alice setreverb maybe", "as Alice setvolume");
            assertEquals(5, s.since().stream().filter(line -> line.startsWith("Alice <- chat: <red>")).count());
            // The defaults are untouched: volume 1, pitch 0 and distance -1 (unset, so the global
            // distance applies).
            assertEquals(1, s.settings("Alice").getVolume());
            assertEquals(0, s.settings("Alice").getPitch());
            assertEquals(-1, s.settings("Alice").getDistance());
        }
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Bob was never made op, so he lacks the permission and his volume stays at 1.
            s.run("as Bob setvolume 2").await("Bob <- chat: <red>I'm sorry, but you do not have permission");
            assertEquals(1, s.settings("Bob").getVolume());
        }
    }

    @Test
    void broadcastingTwiceOrStoppingWhenNotIsReported() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The second command of each pair is the duplicate that must be reported.
            s.run("as Alice startbroadcasting", "as Alice startbroadcasting", "as Alice startbroadcasting Bob", "as Alice startbroadcasting Bob");
            s.await("Alice <- chat: <red>You are already broadcasting.");
            s.await("Alice <- chat: <red>This player is already broadcasting.");
            // From the console, the second stop on Bob is the one that must be refused.
            s.run("stopbroadcasting Bob", "stopbroadcasting Bob").await("CONSOLE <- chat: <red>This player isn't broadcasting.");
            // Only the duplicates failed: Alice still broadcasts, and Bob's broadcast was stopped
            // by the first stop.
            assertTrue(s.settings("Alice").isBroadcasting());
            assertFalse(s.settings("Bob").isBroadcasting());
        }
    }

    @Test
    void firstCommandForJustJoinedPlayerChangesTheCachedSettings() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The join and setpitch commands go in one run, before StandIn.join waits for loading.
            // The command can therefore reach Carol before her settings finish loading, and the
            // change must still land in the settings that settings returns.
            s.run("join Carol", "setpitch 5 Carol").await("CONSOLE <- chat: Carol's pitch has been set to 5.0.");
            assertEquals(5, s.settings("Carol").getPitch());
        }
    }
}
