/*
 * Tests how microphone frames and played sounds reach listeners: proximity, effects, groups,
 * broadcast, mutes and the global mute. Players join StandIn, the speak command sends a fixed
 * frame from one of them, and heard collects the voice lines each listener got. The plain frame
 * arrives as 960 samples, peak 8000, 17 zero crossings, so each effect shows up as a change to
 * those figures.
 */
package gg.melravel.amplifier.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gg.melravel.amplifier.StandIn;
import gg.melravel.amplifierapi.AmplifierAPI;
import gg.melravel.amplifierapi.api.manager.IVoiceManager;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceManagerTest {
    /**
     * How the frame sent by speak is described when it arrives unchanged.
     */
    static final String PLAIN = "960 samples, peak 8000, 17 zero crossings";
    /**
     * The prefix of a locational packet at Alice's spawn with distance 48.0, which is what arrives
     * when no distance has been set.
     */
    static final String NEAR_ALICE = "locational at (0.0, 64.0, 0.0) distance 48.0: ";

    @TempDir
    File folder;

    @Test
    void microphoneFrameReachesListenersNearby() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            s.run("speak Alice");
            // Only Bob hears it; without debug, the speaker gets nothing back.
            assertEquals(List.of("Bob <- voice " + NEAR_ALICE + PLAIN), s.heard("Bob"));
            assertEquals(List.of(), s.heard("Alice"));
        }
    }

    @Test
    void effectsChangeLevelFrequencyAndSamples() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Volume 2 doubles the peak from 8000 to 16000 and leaves the zero crossings at 17.
            s.run("setvolume 2 Alice", "speak Alice").await("Bob <- voice " + NEAR_ALICE + "960 samples, peak 16000, 17 zero crossings");
            // Pitch 10 takes the zero crossings from 17 to 35, keeping the same 960 samples and a
            // peak of 8000.
            s.run("setvolume 1 Alice", "setpitch 10 Alice", "speak Alice").await("Bob <- voice " + NEAR_ALICE + "960 samples, peak 8000, 35 zero crossings");
            s.run("setpitch 0 Alice", "setreverb true Alice", "speak Alice");
            assertEquals(1, s.heard("Bob").size());
            // Reverb alters the samples, so the line no longer ends with the plain figures.
            assertEquals(false, s.heard("Bob").get(0).endsWith(PLAIN));
        }
    }

    @Test
    void proximitySkipsDeafenedOtherWorldsAndNonSpectatorsOfSpectators() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Dave is in the nether at the same coordinates and Bob is deafened, so neither of
            // them hears; Carol, nearby in the same world, does.
            s.join("Carol").run("join Dave nether 0 64 0", "setdeafened true Bob", "speak Alice");
            assertEquals(List.of(), s.heard("Bob"));
            assertEquals(List.of(), s.heard("Dave"));
            assertEquals(1, s.heard("Carol").size());
            // Once Alice is a spectator, Carol, who is not one, stops hearing her.
            s.run("gamemode spectator Alice", "speak Alice");
            assertEquals(List.of(), s.heard("Carol"));
            // With Carol a spectator as well, she hears Alice again.
            s.run("gamemode spectator Carol", "speak Alice");
            assertEquals(1, s.heard("Carol").size());
        }
    }

    @Test
    void speakerHearsThemselvesOnlyWithDebug() throws Exception {
        // The debug flag is written into config.yml before the server starts, so the plug-in has
        // it when it loads.
        StandIn.config(folder, "voice-chat.debug", true);
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            s.run("speak Alice");
            assertEquals(List.of("Alice <- voice " + NEAR_ALICE + PLAIN), s.heard("Alice"));
        }
    }

    @Test
    void mutedOrChosenListenersLimitWhoHears() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // The who-can-hear set is set directly on the cached settings, limiting Alice's
            // listeners to Carol, so Bob, though nearby, hears nothing.
            s.join("Carol").settings("Alice").setWhoCanHear(Set.of(s.server.getPlayerExact("Carol").getUniqueId()));
            s.run("speak Alice");
            assertEquals(List.of(), s.heard("Bob"));
            assertEquals(1, s.heard("Carol").size());
            // Muting overrides the chosen set, so Carol, who was allowed before, now hears
            // nothing.
            s.run("mutevoicechat Alice", "speak Alice");
            assertEquals(List.of(), s.heard("Carol"));
        }
    }

    @Test
    void broadcastReachesEveryListenerAtTheirOwnPosition() throws Exception {
        // Bob joins 500 blocks away, well past the 48-block default, yet Alice's broadcast still
        // reaches him.
        try (StandIn s = new StandIn(folder).join("Alice").run("join Bob world 500 64 0", "startbroadcasting Alice", "speak Alice")) {
            // The packet is placed at Bob's own position rather than at Alice's, with distance
            // 100000.0.
            assertEquals(List.of("Bob <- voice locational at (500.0, 65.5, 0.0) distance 100000.0: " + PLAIN), s.heard("Bob"));
        }
    }

    @Test
    void groupMembersGetStaticPacketsOthersLocationalUnlessIsolated() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Alice and Bob share a normal group, so Bob gets a static packet, while Carol,
            // outside the group, still hears Alice by proximity.
            s.join("Carol").run("group Alice team normal", "group Bob team normal", "speak Alice");
            assertEquals(List.of("Bob <- voice static: " + PLAIN), s.heard("Bob"));
            assertEquals(List.of("Carol <- voice " + NEAR_ALICE + PLAIN), s.heard("Carol"));
            // In an isolated group only the members hear: Bob still gets a static packet and Carol
            // gets nothing.
            s.run("group Alice hidden isolated", "group Bob hidden isolated", "speak Alice");
            assertEquals(List.of("Bob <- voice static: " + PLAIN), s.heard("Bob"));
            assertEquals(List.of(), s.heard("Carol"));
        }
    }

    @Test
    void globalMuteSilencesAllButBypass() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            // Under the global mute Bob is not heard, while Alice, made op by withAliceAndBob, is
            // still heard.
            s.run("muteglobalvoicechat", "speak Bob");
            assertEquals(List.of(), s.heard("Alice"));
            s.run("speak Alice");
            assertEquals(1, s.heard("Bob").size());
        }
    }

    @Test
    void playSoundPlaysAtEachLocationOrToEveryoneWithPitch() throws Exception {
        try (StandIn s = StandIn.withAliceAndBob(folder)) {
            s.run("join Carol nether 0 64 0");
            IVoiceManager voices = AmplifierAPI.getApi().getVoiceManager();
            // A four-sample frame made with the voice chat API's own encoder, so each playSound
            // call gets real encoded data.
            byte[] frame = AmplifierAPI.getApi().getVoicechatApi().createEncoder().encode(new short[] {0, 8000, 0, -8000});
            // Volume 2 doubles the peak to 16000. Each call sends its own locational channel
            // packet at its location and distance.
            voices.playSound(new Location(s.server.getWorld("world"), 0, 64, 0), frame, 2, 0, 16);
            voices.playSound(new Location(s.server.getWorld("world"), 0, 64, 10), frame, 1, 0, 12);
            assertEquals(List.of("Bob <- voice locational channel at (0.0, 64.0, 0.0) distance 16.0: 4 samples, peak 16000, 1 zero crossings",
                    "Bob <- voice locational channel at (0.0, 64.0, 10.0) distance 12.0: 4 samples, peak 8000, 1 zero crossings"), s.heard("Bob"));
            // Distance -1 plays to every connected player, so Carol in the nether hears it too.
            voices.playSound(new Location(s.server.getWorld("world"), 0, 64, 0), frame, 1, 0, -1);
            assertEquals(1, s.heard("Carol").size());

            s.run("quit Carol").join("Carol");
            short[] tone = new short[480];
            // Ten periods of a 48-sample sine with a peak of 8000, giving a tone whose pitch
            // change is easy to count.
            for (int i = 0; i < tone.length; i++) tone[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * i / 48));
            voices.playSound(new Location(s.server.getWorld("world"), 0, 64, 0), AmplifierAPI.getApi().getVoicechatApi().createEncoder().encode(tone), 1, 10, -1);
            // Pitch 10 gives 39 zero crossings over the same 480 samples at the same peak, and the
            // distance of -1 makes the sound arrive as a static channel packet.
            assertEquals(List.of("Carol <- voice static channel: 480 samples, peak 8000, 39 zero crossings"), s.heard("Carol"));
        }
    }
}
