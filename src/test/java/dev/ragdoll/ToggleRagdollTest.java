/*
 * Plays the ragdoll toggle end to end on the local client. The first test drops a moving player
 * two blocks onto the floor, follows the body until it settles, then reads the packets the server
 * sent and toggles the ragdoll off again. The second test connects with no mod channels and checks
 * that pressing R only shows a message.
 */
package dev.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ragdoll.client.ClientRagdollManager;
import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;

import java.util.List;
import java.util.Set;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5498;
import net.minecraft.class_634;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ToggleRagdollTest {
    @Test
    void rStartsARagdollThatFallsOntoTheFloorAndREndsIt() {
        try (TestHost host = new TestHost()) {
            class_3222 player = host.joinLocal("Steve");
            // Feet at y 66 are two blocks above the floor top at 64, so the body has room to fall.
            player.method_5859(0.5D, 66.0D, 0.5D);
            host.tick(1);
            // A sideways speed of 0.2 is set on the client just before R, so the ragdoll has to
            // inherit the player's motion.
            host.client.field_1724.method_18799(new class_243(0.2D, 0.0D, 0.0D));

            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(2);
            ClientRagdollManager manager = ClientRagdollManager.instance();
            assertTrue(player.method_5740() && player.field_5960);
            assertNotNull(manager.renderSampleFor(player.method_5628()));
            // On start the camera switches from field_26664 (the host client's setting) to
            // field_26665; stopping sets it back.
            assertEquals(class_5498.field_26665, host.client.field_1690.method_31044());
            assertEquals(List.of("Ragdoll enabled"), shown(host));

            host.tick(3);
            double startX = 0.5D;
            // After three ticks the center must have moved more than the 0.2 a single tick would
            // give, so the motion keeps carrying the body.
            assertTrue(center(player).method_10216() > startX + 0.2D, "the player's motion carries on");
            host.tick(55);
            class_243 rest = center(player);
            // The center sits between 64.1 and 65.5, above the floor top at 64 and below standing
            // height.
            assertTrue(rest.method_10214() < 65.5D && rest.method_10214() > 64.1D, "rests on the floor: " + rest);
            host.tick(5);
            assertTrue(center(player).method_1022(rest) < 0.1D, "at rest: " + center(player));
            class_243 root = manager.renderSampleFor(player.method_5628()).root();
            // The client's drawn root must match the server body's resting place within 0.2.
            assertTrue(root.method_1022(rest) < 0.2D, "the client draws it where it lies: " + root);

            List<class_3244.Packet> sent = player.networkHandler.sent();
            List<RagdollStatePayload> states = sent.stream().filter(packet -> packet.channel().equals(RagdollStatePayload.ID))
                    .map(packet -> RagdollStatePayload.read(packet.data())).toList();
            List<RagdollSnapshotPayload> snapshots = sent.stream().filter(packet -> packet.channel().equals(RagdollSnapshotPayload.ID))
                    .map(packet -> RagdollSnapshotPayload.read(packet.data())).toList();
            // Exactly one state packet goes out, it says active, and it is the first packet sent,
            // ahead of any snapshot.
            assertEquals(1, states.size());
            assertTrue(states.get(0).active());
            assertEquals(sent.get(0).channel(), RagdollStatePayload.ID);
            // The 65 ticks since the press yield 66 snapshots, and their sequences run 0 to 65 in
            // order with no gap.
            assertEquals(66, snapshots.size(), "one on start, then one each tick");
            assertEquals(65, snapshots.get(65).sequence());

            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(2);
            assertFalse(player.method_5740() || player.field_5960);
            // On stopping, the player's box must lie in free space and within 1.5 blocks of where
            // the body rested.
            assertTrue(host.world.method_8587(player, player.method_5829()), "stands in a free spot");
            assertTrue(player.method_19538().method_1022(rest) < 1.5D, "by the ragdoll: " + player.method_19538());
            assertNull(manager.renderSampleFor(player.method_5628()));
            assertEquals(class_5498.field_26664, host.client.field_1690.method_31044());
            assertEquals(List.of("Ragdoll enabled", "Ragdoll disabled"), shown(host));
        }
    }

    @Test
    void rAgainstAServerWithoutTheModOnlySaysItIsNeeded() {
        try (TestHost host = new TestHost()) {
            class_3222 player = host.joinLocal("Steve");
            // Reconnects through a handler given an empty channel set, so the client sees no
            // ragdoll channel on the server.
            host.client.connect(new class_634(host.client, player.networkHandler, Set.of()));
            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(3);
            assertEquals(List.of("Ragdoll needs the mod on the server"), shown(host));
            assertFalse(player.method_5740());
            // Nothing is sent at all, so the request never reaches the server.
            assertTrue(player.networkHandler.sent().isEmpty());
        }
    }

    private static class_243 center(class_3222 player) {
        return player.method_5829().method_1005();
    }

    /**
     * Lists the text of every message shown to the local client player, in order.
     */
    private static List<String> shown(TestHost host) {
        return host.client.field_1724.messages().stream().map(class_2561::getString).toList();
    }
}
