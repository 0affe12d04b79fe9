/*
 * Plays one long grab sequence on a ragdolled target. Drag packets are encoded and fed to a second
 * player's connection, and that player is moved to set the distance between them. In order, the
 * test checks that off-centre grabs do nothing, that a grab kept up by packets lifts the body,
 * that silence drops it, and that a fresh grab is dropped once the dragger stands too far away.
 */
package dev.ragdoll.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ragdoll.TestHost;
import dev.ragdoll.network.DragRagdollPayload;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** The server's grab rules, driven through the players' connections: start and break distances, timeout. */
class DragRulesTest {
    /**
     * Field initialisers run for each test instance, and the test closes the host with
     * try-with-resources.
     */
    private final TestHost host = new TestHost();
    private final class_3222 dragger = host.joinRemote("Alex");
    private final class_3222 target = host.joinRemote("Steve");

    @Test
    void aGrabStartsCloseHoldsWhileUpdatedAndEndsFarAwayOrUnupdated() {
        try (host) {
            TestHost.ragdoll(target);
            // Yaw 180 with pitch -20 faces toward negative z and slightly up, which points at the
            // target because stand places the dragger at larger z.
            dragger.setRotation(180.0F, -20.0F);
            stand(4.0D);
            host.tick(2);
            // floor is the resting centre height after two ticks; every later check is measured
            // from it.
            double floor = center().method_10214();

            // One grab point is a block off in z and the other 2.2 above the centre, and neither
            // may lift the body.
            drag(center().method_1031(0.0D, 0.0D, -1.0D));
            drag(center().method_1031(0.0D, 2.2D, 0.0D));
            host.tick(6);
            assertTrue(center().method_10214() < floor + 0.1D, "past start_distance or maximum_point_offset: " + center());

            drag(center());
            host.tick(1);
            // After a grab at the centre, the dragger steps back to 6 blocks and keeps sending
            // packets; the body must still be held above floor + 0.6.
            stand(6.0D);
            hold(20);
            assertTrue(center().method_10214() > floor + 0.6D, "held up within break_distance: " + center());
            // Thirty ticks with no packet must let the body drop below floor − 0.5.
            host.tick(30);
            double lying = center().method_10214();
            assertTrue(lying < floor - 0.5D, "let go after update_timeout_ticks: " + center());

            stand(4.0D);
            drag(center());
            hold(5);
            assertTrue(center().method_10214() > lying + 0.4D, "grabbed again: " + center());
            // At 8 blocks the grab must end even though packets keep coming, where 6 blocks kept
            // it.
            stand(8.0D);
            hold(20);
            assertTrue(center().method_10214() < lying + 1.0D, "let go past break_distance: " + center());
        }
    }

    private class_243 center() {
        return target.method_5829().method_1005();
    }

    /** The dragger stands this far from the target's centre, looking towards it and up. */
    private void stand(double distance) {
        dragger.method_5859(center().method_10216(), 64.0D, center().method_10215() + distance);
    }

    private void drag(class_243 grab) {
        class_2540 buffer = PacketByteBufs.create();
        new DragRagdollPayload(target.method_5628(), true, grab).write(buffer);
        // The payload goes through the server's receive path as if it came from the client, so the
        // server's own checks apply to it.
        dragger.networkHandler.receive(DragRagdollPayload.ID, buffer);
    }

    private void hold(int ticks) {
        // Each tick is preceded by a fresh drag at the current centre, so the grab never goes a
        // tick without an update.
        for (int tick = 0; tick < ticks; tick++) {
            drag(center());
            host.tick(1);
        }
    }
}
