/*
 * Feeds ragdoll state and snapshot payloads straight from the server to the local client and
 * checks what the client manager makes of them: the drawn sample, how the model is posed, the
 * camera, input, pose and flags. Each payload goes out on Steve's connection, even those about
 * Alex's id. `start` sends an active state, then a sequence-0 snapshot at x 0. `snapshot` places
 * the 14 POSE points on feet at (x, 64, 0.5) with the root 0.9 above the feet, so a root's x
 * equals the x that was sent.
 */
package dev.ragdoll.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.ragdoll.TestHost;
import dev.ragdoll.client.render.RagdollModelPose;
import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;
import dev.ragdoll.physics.RagdollPoseData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientRagdollTest {
    /** From the feet, yaw 0: left arm down, right arm out right, left knee bent. */
    private static final double[] POSE = {0, 2, 0, 0, 1.501, 0, .3125, 1.376, 0, -.3125, 1.376, 0, .3125, 1.076, 0,
        -.6125, 1.376, 0, .11875, .75, 0, -.11875, .75, 0, .11875, .35, 0, -.11875, .4, 0, .3125, .776, 0,
        -.9125, 1.376, 0, .11875, .35, .4, -.11875, .05, 0};
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own host, players and
     * ids; close() stops them after each test.
     */
    private final ClientRagdollManager manager = ClientRagdollManager.instance();
    private final TestHost host = new TestHost();
    private final class_3222 steve = host.joinLocal("Steve");
    private final int local = steve.method_5628();
    private final int remote = host.joinRemote("Alex").method_5628();
    private final class_746 player = host.client.field_1724;

    @AfterEach
    void close() {
        host.close();
    }

    @Test
    void payloadsPoseTheLocalPlayersModel() {
        host.tick(1);
        start(local);
        host.tick(1);
        assertEquals(class_5498.field_26665, host.client.field_1690.method_31044());
        class_591<class_742> model = new class_591<>();
        RagdollModelPose.apply(model, player.method_30950(host.client.method_1488()),
            manager.renderBodyRotationFor(local), manager.renderSampleFor(local).pose());
        // The arm hanging straight down has its pivot at x 0.3125 × 16 = 5 and y (1.501 − 1.376) ×
        // 16 = 2, with no rotation.
        assertPart(model.field_27433, 5, 2, 0, 0);
        // The arm held straight out sideways keeps the mirrored pivot and gains a roll of π/2
        // (1.5708).
        assertPart(model.field_3401, -5, 2, 0, 1.5708F);
        // The leg's foot lies 0.4 below and 0.4 forward of the hip, which gives a pitch of −π/4
        // (−0.7854); its pivot is 0.11875 × 16 = 1.9 across and (1.501 − 0.75) × 16 = 12.016 down.
        assertPart(model.field_3397, 1.9F, 12.016F, -0.7854F, 0);
        class_630[] layers = {model.field_3394, model.field_3398, model.field_3483, model.field_3391, model.field_3484,
            model.field_27433, model.field_3486, model.field_3401, model.field_3482, model.field_3397,
            model.field_3479, model.field_3392};
        // The parts are listed in six pairs, and the second part of each pair must return the same
        // method_32084 value as the first.
        for (int i = 0; i < 12; i += 2) {
            assertEquals(layers[i + 1].method_32084(), layers[i].method_32084());
        }
    }

    @Test
    void aStateWaits100TicksForASnapshotWithInputHeld() {
        state(remote, true);
        host.tick(1);
        state(local, true);
        // Forward input and sprinting are set while the player waits for a snapshot, so the test
        // can check that the wait clears both.
        player.field_3913.field_3905 = 1;
        player.method_5728(true);
        host.tick(99);
        // After 99 ticks the local player already counts as active but has no sample to draw.
        assertTrue(manager.isLocalPlayerActive(host.client) && manager.renderSampleFor(local) == null);
        assertTrue(player.field_3913.field_3905 == 0 && !player.isSprinting());
        snapshot(local, 0, 0);
        snapshot(remote, 0, 0);
        host.tick(1);
        // Alex's state had waited 101 ticks when his snapshot was handled, so it is dropped;
        // Steve's had waited 100 and is taken.
        assertTrue(manager.renderSampleFor(local) != null && manager.renderSampleFor(remote) == null);
    }

    @Test
    void localShowsNewestRemoteTrailsTwoTimeInterpolates() throws InterruptedException {
        start(local, remote);
        // The start time is taken before the first tick, so the upper bound on x below is
        // generous: one snapshot per 50 ms (5e7 ns) since this point.
        long start = System.nanoTime();
        host.tick(1);
        for (int seq = 1; seq <= 10; seq++) {
            snapshot(local, seq, seq);
            snapshot(remote, seq, seq);
        }
        host.tick(1);
        double x = rootX(remote);
        // Alex's drawn position trails the newest snapshot and moves through the sequence by
        // wall-clock time; here it has reached at least x 3.
        assertTrue(x >= 3 && x <= Math.max(3, (System.nanoTime() - start) / 5e7));
        Thread.sleep(500);
        host.tick(1);
        assertEquals(10, rootX(local));
        // For the local player, the newest snapshot is drawn at once (x 10), and the player entity
        // itself is moved to that snapshot's feet.
        assertEquals(0, player.method_19538().method_1022(new class_243(10, 64, 0.5)), 1e-6);
        long before = System.nanoTime();
        // After half a second Alex's drawn position has settled two snapshots behind the newest
        // one, at 8 against 10.
        assertEquals(8, rootX(remote));
        // Sequence 5 is older than the 10 already held, so its x 100 never shows.
        snapshot(local, 5, 100);
        snapshot(remote, 11, 11);
        host.tick(1);
        assertEquals(10, rootX(local));
        Thread.sleep(20);
        x = rootX(remote);
        // Twenty milliseconds after sequence 11 arrives, Alex's drawn position is already at least
        // 8.4 and is moving toward 9 at one unit per 50 ms.
        assertTrue(x > 8.4 - 1e-6 && x <= 8 + Math.min(1, (System.nanoTime() - before) / 5e7) + 1e-6);
    }

    @Test
    void newStateWaitsForSnapshotStopAndLeaveRestore() {
        player.method_18380(class_4050.CROUCHING);
        host.client.field_1690.method_31043(class_5498.field_26666);
        start(local);
        host.tick(1);
        state(local, true);
        // This snapshot sits between two active states, and the second state discards it, so the
        // root stays at 0.
        snapshot(local, 3, 50);
        state(local, true);
        host.tick(1);
        assertEquals(0, rootX(local));
        snapshot(local, 3, 20);
        snapshot(local, 3, 50);
        snapshot(local, 2, 50);
        host.tick(1);
        // Of the three snapshots, the first one with sequence 3 wins; the repeat of sequence 3 and
        // the older sequence 2 are ignored, so x is 20.
        assertEquals(20, rootX(local));
        // A start made while the camera was already field_26666 leaves the camera unchanged.
        assertEquals(class_5498.field_26666, host.client.field_1690.method_31044());
        player.method_18380(class_4050.SWIMMING);
        state(local, true);
        state(local, false);
        host.tick(1);
        // Stopping brings back the crouching pose saved at the first start, not the swimming pose
        // set afterwards.
        assertTrue(player.method_41328(class_4050.CROUCHING) && !player.method_5740() && !player.field_5960);
        assertEquals("Ragdoll disabled", player.messages().get(player.messages().size() - 1).getString());
        assertFalse(manager.isLocalPlayerActive(host.client));

        host.client.field_1690.method_31043(class_5498.field_26664);
        class_1297 alex = host.client.field_1687.method_8469(remote);
        start(local, remote);
        host.tick(1);
        assertTrue(alex.method_5740() && alex.field_5960);
        // Disconnecting ends every ragdoll at once: Alex's sample and flags, the local player's
        // flag, and the camera setting.
        host.client.disconnect();
        assertNull(manager.renderSampleFor(remote));
        assertFalse(alex.method_5740() || alex.field_5960 || player.method_5740());
        assertEquals(class_5498.field_26664, host.client.field_1690.method_31044());
    }

    private double rootX(int id) {
        return manager.renderSampleFor(id).root().method_10216();
    }

    private static void assertPart(class_630 part, float x, float y, float pitch, float roll) {
        assertArrayEquals(new float[] {x, y, 0, pitch, 0, roll}, new float[] {part.field_3657, part.field_3656,
            part.field_3655, part.field_3654, part.field_3675, part.field_3674}, 1e-4F);
    }

    private void start(int... ids) {
        for (int id : ids) {
            state(id, true);
            snapshot(id, 0, 0);
        }
    }

    private void state(int id, boolean active) {
        // The state payload carries an empty vector and the number 7 beside the id and the flag.
        send(RagdollStatePayload.ID, new RagdollStatePayload(id, active, class_243.field_1353, 7)::write);
    }

    private void snapshot(int id, int sequence, double x) {
        class_243 feet = new class_243(x, 64, 0.5);
        List<class_243> points = new ArrayList<>();
        // 42 values in steps of 3 give the 14 joint points, each an offset from the feet.
        for (int i = 0; i < 42; i += 3) {
            points.add(feet.method_1031(POSE[i], POSE[i + 1], POSE[i + 2]));
        }
        send(RagdollSnapshotPayload.ID, new RagdollSnapshotPayload(id, sequence, feet.method_1031(0, 0.9, 0),
            RagdollPoseData.fromPoints(points))::write);
    }

    private void send(class_2960 channel, Consumer<class_2540> payload) {
        class_2540 buffer = PacketByteBufs.create();
        payload.accept(buffer);
        // Sends from the server to Steve, so the local client receives every payload whichever id
        // it names.
        ServerPlayNetworking.send(steve, channel, buffer);
    }
}
