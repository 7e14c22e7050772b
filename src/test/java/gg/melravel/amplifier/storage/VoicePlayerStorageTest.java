/*
 * Tests that voice settings survive quitting, rejoining and restarting with each storage type:
 * LOCAL, MYSQL and MONGODB. An in-memory MongoDB server is started once for the whole class, and
 * its port is written into each config. Each test instance uses a fresh player name, and start
 * sets the storage type, waits for storage to initialize and joins that player.
 */
package gg.melravel.amplifier.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import gg.melravel.amplifier.StandIn;
import gg.melravel.amplifier.data.VoicePlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class VoicePlayerStorageTest {
    /**
     * Shared by every test and storage type in the class; it is shut down once after all of them.
     */
    static MongoServer mongo;
    static InetSocketAddress mongoAddress;

    @TempDir
    File folder;
    /** A name no earlier run has stored, since MariaDB keeps its rows. */
    final String name = "P" + System.nanoTime() % 1000000000;

    @BeforeAll
    static void startMongo() {
        mongo = new MongoServer(new MemoryBackend());
        // bind picks a local port, and the returned address supplies the port for the URI.
        mongoAddress = mongo.bind();
    }

    @AfterAll
    static void stopMongo() {
        mongo.shutdown();
    }

    StandIn start(String type) throws Exception {
        StandIn.config(folder, "storage.type", type);
        StandIn.config(folder, "storage.mongodb.uri", "mongodb://127.0.0.1:" + mongoAddress.getPort());
        StandIn s = new StandIn(folder);
        s.await("Storage system initialized successfully with type: " + type);
        return s.join(name);
    }

    /** Quits and joins again once the save is done. */
    static VoicePlayer rejoin(StandIn s, String name) {
        s.run("quit " + name);
        // Waits up to ten seconds for the common ForkJoinPool to go idle, where the quit's save is
        // expected to run, so the following join loads what was saved.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        return s.join(name).settings(name);
    }

    @ParameterizedTest
    @ValueSource(strings = {"LOCAL", "MYSQL", "MONGODB"})
    void settingsAndMuteSurviveRejoinAndAreSavedOnStop(String type) throws Exception {
        try (StandIn s = start(type)) {
            // These seven commands change every stored field, including the mute.
            s.run("setvolume 2 " + name, "setpitch -3 " + name, "setvoicedistance 8 " + name, "startbroadcasting " + name,
                    "setreverb true " + name, "setdeafened true " + name, "mutevoicechat " + name);
            // After the rejoin the distance is 8. It is then changed to 9 without quitting, so
            // only the save on stop can carry 9 into the next boot.
            assertSettings(rejoin(s, name), 8);
            s.run("setvoicedistance 9 " + name);
        }
        try (StandIn s = start(type)) {
            assertSettings(s.settings(name), 9);
        }
    }

    /**
     * distance is a parameter because the two checks expect 8 and 9.
     */
    static void assertSettings(VoicePlayer p, float distance) {
        assertEquals(2, p.getVolume());
        assertEquals(-3, p.getPitch());
        assertEquals(distance, p.getDistance());
        assertTrue(p.isBroadcasting() && p.shouldReverb() && p.isDeafened());
        // A muted player comes back as an empty set, not null.
        assertEquals(Set.of(), p.getWhoCanHear());
    }

    @ParameterizedTest
    @ValueSource(strings = {"LOCAL", "MYSQL", "MONGODB"})
    void unmuteSurvivesRejoinAndUnknownPlayerGetsDefaults(String type) throws Exception {
        try (StandIn s = start(type)) {
            // A name never stored before gets defaults: volume 1, distance -1 and every flag off.
            VoicePlayer unknown = s.settings(name);
            assertEquals(1, unknown.getVolume());
            assertEquals(-1, unknown.getDistance());
            assertFalse(unknown.isBroadcasting() || unknown.shouldReverb() || unknown.isDeafened());
            s.run("mutevoicechat " + name);
            rejoin(s, name);
            s.run("unmutevoicechat " + name);
            // After unmuting, the reloaded set is null rather than empty, so storage keeps unmuted
            // apart from muted.
            assertNull(rejoin(s, name).getWhoCanHear());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MYSQL", "MONGODB"})
    void stopReleasesTheConnections(String type) throws Exception {
        // The server is started and stopped at once, and afterwards no connection thread may
        // remain.
        start(type).close();
        // MySQL is checked through threads named HikariPool- and MongoDB through threads named
        // cluster-.
        String thread = type.equals("MYSQL") ? "HikariPool-" : "cluster-";
        StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith(thread)), "no " + thread + " thread");
    }

    @Test
    void localFileKeepsEveryPlayerSavedAtOnceOnStop() throws Exception {
        try (StandIn s = start("LOCAL")) {
            // Three players are changed and the server is stopped without any of them quitting, so
            // only the save on stop can put all three into the LOCAL file.
            s.join("Bob", "Carol").run("setvolume 2 " + name, "setpitch 5 Bob", "setreverb true Carol", "mutevoicechat Carol");
        }
        // Bob and Carol are joined again on the new boot so that their saved settings are loaded
        // and can be read.
        try (StandIn s = start("LOCAL").join("Bob", "Carol")) {
            assertEquals(2, s.settings(name).getVolume());
            assertEquals(5, s.settings("Bob").getPitch());
            assertTrue(s.settings("Carol").shouldReverb());
            assertEquals(Set.of(), s.settings("Carol").getWhoCanHear());
        }
    }
}
