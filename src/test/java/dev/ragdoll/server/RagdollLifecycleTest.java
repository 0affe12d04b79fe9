/*
 * Follows a ragdoll through the server service, the network packets and the client manager across
 * each way it can end or be seen: a tracker joining late, death, disconnect, a change of level,
 * respawn, a timed blast, server stop and client disconnect. Server physics worlds are inspected
 * by reflection on RagdollService.INSTANCE.physicsWorlds. The last state packet a player received
 * is decoded to check whether trackers were told of the end. renderSampleFor on the client manager
 * must give null once a ragdoll is gone on the client.
 */
package dev.ragdoll.server;

import static dev.ragdoll.TestHost.ragdoll;
import static dev.ragdoll.physics.RagdollCollisionState.isActive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ragdoll.TestHost;
import dev.ragdoll.client.ClientRagdollManager;
import dev.ragdoll.config.RagdollServerConfig;
import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;
import dev.ragdoll.physics.jolt.JoltLevelWorld;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1282;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import net.minecraft.class_8103;

import org.junit.jupiter.api.Test;

class RagdollLifecycleTest {
    private final ClientRagdollManager manager = ClientRagdollManager.instance();

    @Test
    void aNewTrackerGetsTheStateAndCurrentPoseAndShowsIt() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 alex = host.joinRemote("Alex");
            ragdoll(alex);
            host.tick(6);
            // The local player joins after the other is ragdolled, so it must receive exactly two
            // packets: the active state, then a snapshot equal to the latest one the ragdolled
            // player received.
            List<class_3244.Packet> sent = host.joinLocal("Steve").networkHandler.sent(), own = alex.networkHandler.sent();
            assertEquals(2, sent.size());
            RagdollStatePayload state = RagdollStatePayload.read(sent.get(0).data());
            assertTrue(state.active() && state.entityId() == alex.method_5628());
            RagdollSnapshotPayload pose = RagdollSnapshotPayload.read(sent.get(1).data());
            assertEquals(RagdollSnapshotPayload.read(own.get(own.size() - 1).data()), pose);
            // One more tick lets the client manager take the snapshot, after which its root must
            // match.
            host.tick(1);
            assertEquals(pose.root(), manager.renderSampleFor(alex.method_5628()).root());
        }
    }

    @Test
    void deathEndsItWhereItLiesAndTellsTrackers() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve"), alex = host.joinRemote("Alex");
            ragdoll(steve);
            host.tick(8);
            class_243 lying = steve.method_19538();
            // Forty damage kills the player; the flags and the trackers' last state must already
            // read inactive before any tick.
            steve.damage(new class_1282(null), 40.0F);
            assertFalse(steve.method_5740() || steve.field_5960 || isActive(steve));
            assertFalse(lastActive(alex));
            host.tick(1);
            assertNull(manager.renderSampleFor(steve.method_5628()));
            // The player stays where it lay, and with no ragdoll left the map of worlds must be
            // empty.
            assertEquals(lying, steve.method_19538());
            assertTrue(worlds().isEmpty());
        }
    }

    @Test
    void disconnectReleasesBodiesAndStateWithNoPacketToTheLeaver() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve"), alex = host.joinRemote("Alex");
            ragdoll(alex);
            ragdoll(steve);
            host.tick(3);
            JoltLevelWorld world = (JoltLevelWorld) worlds().get(host.world);
            int bodies = world.physicsSystem().getNumBodies(), packets = alex.networkHandler.sent().size();
            // The leaver must get no further packet and lose exactly its 6 bodies, while the world
            // stays because the other ragdoll is still in it.
            host.server.disconnect(alex);
            assertEquals(packets, alex.networkHandler.sent().size());
            assertEquals(bodies - 6, world.physicsSystem().getNumBodies());
            assertFalse(isActive(alex));
            host.tick(2);
            assertNull(manager.renderSampleFor(alex.method_5628()));
            assertSame(world, worlds().get(host.world), "kept while a ragdoll is left there");
        }
    }

    @Test
    void aLevelChangeEndsItInPlaceAndItsWorldIsRenewed() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve");
            ragdoll(steve);
            host.tick(4);
            Object first = worlds().get(host.world);
            host.server.moveToWorld(steve, host.server.createWorld());
            steve.method_5859(40.5D, 70.0D, 40.5D);
            // One tick after the move, the player must keep the position set in the new level,
            // with the ragdoll ended and reported inactive.
            host.tick(1);
            assertEquals(new class_243(40.5D, 70.0D, 40.5D), steve.method_19538());
            assertFalse(steve.method_5740() || lastActive(steve));
            assertTrue(worlds().isEmpty());
            host.server.moveToWorld(steve, host.world);
            steve.method_5859(0.5D, 66.0D, 0.5D);
            ragdoll(steve);
            host.tick(10);
            // Starting again in the old level must build a new physics world rather than reuse the
            // first one.
            assertNotSame(first, worlds().get(host.world));
            // After ten ticks the body, started at y 66, must have fallen below 65.6.
            assertTrue(steve.method_19538().method_10214() < 65.6D, "falls: " + steve.method_19538());
        }
    }

    @Test
    void aReplacedEntityDropsItWithoutTouchingTheNewOne() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve");
            steve.method_5859(3.5D, 66.0D, 3.5D);
            ragdoll(steve);
            host.tick(4);
            // respawn returns a new entity, which must appear at (0.5, 64, 0.5) with none of the
            // flags, while the old entity's world is removed.
            class_3222 fresh = host.server.respawn(steve);
            host.tick(2);
            assertEquals(new class_243(0.5D, 64.0D, 0.5D), fresh.method_19538());
            assertFalse(fresh.method_5740() || fresh.field_5960 || isActive(fresh));
            assertTrue(worlds().isEmpty());
        }
    }

    @Test
    void anExplosionRagdollEndsWhenItsTimeRunsOut() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve");
            // Sets the blast ragdoll duration to 20 ticks: method_5740 must still be set after 19
            // ticks and cleared after 20.
            config(host, "explosion.ragdoll_duration_ticks 20");
            steve.damage(new class_1282(new class_243(0.5D, 66.0D, 0.5D), class_8103.field_42249), 1.0F);
            host.tick(19);
            assertTrue(steve.method_5740());
            host.tick(1);
            assertFalse(steve.method_5740() || lastActive(steve));
            assertTrue(host.world.method_8587(steve, steve.method_5829()), "stands up in a free spot");
        }
    }

    @Test
    void serverStopClosesRagdollsAndWorldsAndResetsTheConfig() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve");
            config(host, "core.gravity -4");
            ragdoll(steve);
            host.tick(2);
            // Closing the host mid-test stops the server, which must bring the config back to its
            // defaults after gravity was set to -4.
            host.close();
            assertEquals(RagdollServerConfig.defaults(), RagdollService.currentConfig());
            assertTrue(worlds().isEmpty());
            assertFalse(isActive(steve));
        }
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve");
            ragdoll(steve);
            host.tick(2);
            // Firing SERVER_STOPPED while the host keeps running must clear all state, and a new
            // ragdoll must then start without an old entry getting in the way.
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(host.server);
            assertTrue(worlds().isEmpty());
            assertFalse(isActive(steve));
            ragdoll(steve);
            host.tick(2);
            assertTrue(isActive(steve), "no ragdoll left behind");
        }
    }

    @Test
    void aClientDisconnectClearsItsRagdolls() {
        try (TestHost host = new TestHost()) {
            class_3222 steve = host.joinLocal("Steve"), alex = host.joinRemote("Alex");
            ragdoll(steve);
            ragdoll(alex);
            host.tick(3);
            class_746 local = host.client.field_1724;
            host.client.disconnect();
            assertNull(manager.renderSampleFor(steve.method_5628()));
            assertNull(manager.renderSampleFor(alex.method_5628()));
            assertFalse(local.method_5740() || isActive(local));
            // The camera option must be back to class_5498.field_26664 after the client
            // disconnects.
            assertEquals(class_5498.field_26664, host.client.field_1690.method_31044());
        }
    }

    private static void config(TestHost host, String line) throws Exception {
        // Runs the command as the server's own source, with line giving the key and value.
        host.server.executeCommand(host.server.getCommandSource(), "ragdoll config set " + line);
    }

    private static boolean lastActive(class_3222 player) {
        // Keeps only packets on the state channel and reduces them to the last one; get() throws
        // if none was sent.
        return RagdollStatePayload.read(player.networkHandler.sent().stream()
                .filter(packet -> packet.channel().equals(RagdollStatePayload.ID)).reduce((a, b) -> b).get().data()).active();
    }

    private static Map<?, ?> worlds() throws Exception {
        Field instance = RagdollService.class.getDeclaredField("INSTANCE"), worlds = RagdollService.class.getDeclaredField("physicsWorlds");
        instance.setAccessible(true);
        worlds.setAccessible(true);
        // Returns the live map held in the field, so later calls see later changes.
        return (Map<?, ?>) worlds.get(instance.get(null));
    }
}
