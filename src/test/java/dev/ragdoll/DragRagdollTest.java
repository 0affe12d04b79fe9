/*
 * Drives a two-player game through TestHost. Steve is ragdolled and left to settle. Alex aims at
 * the middle of Steve's shoulders and hips, and the test checks when a drag may start, that the
 * held body follows Alex's view at the distance it was grabbed from, and that it drops once the
 * key at field_1904 is released. The client reads the key press and the view, so each look is set
 * on both the server player and the local client player.
 */
package dev.ragdoll;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ragdoll.client.ClientRagdollManager;
import dev.ragdoll.physics.RagdollPoseData;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class DragRagdollTest {
    @Test
    void emptyHandsDragAnotherPlayersRagdollToWhereTheyLookUntilLetGo() {
        try (TestHost host = new TestHost()) {
            class_310 client = host.client;
            class_3222 alex = host.joinLocal("Alex");
            class_3222 steve = host.joinRemote("Steve");
            steve.method_5859(0.5D, 64.0D, 3.5D);
            TestHost.ragdoll(steve);
            host.tick(3);

            ClientRagdollManager manager = ClientRagdollManager.instance();
            RagdollPoseData pose = manager.poseFor(steve.method_5628());
            // The target is the mean of the four joint points (their sum times 0.25), so the ray
            // is aimed through the middle of the body rather than at one joint.
            class_243 torso = pose.leftShoulder().method_1019(pose.rightShoulder()).method_1019(pose.leftHip())
                    .method_1019(pose.rightHip()).method_1021(0.25D);
            class_243 toTorso = torso.method_1020(alex.method_33571()).method_1029();
            // Yaw is atan2(−x, z) and pitch is −asin(y) of the unit direction, in degrees; a
            // target straight ahead along +z gives yaw 0 and pitch 0.
            look(client, alex, (float) Math.toDegrees(Math.atan2(-toTorso.method_10216(), toTorso.method_10215())),
                    (float) Math.toDegrees(-Math.asin(toTorso.method_10214())));
            // Alex stands at the spawn (0, 64, 0) and Steve lies near z 3.5, so a block at z 1 and
            // eye height cuts the ray between them.
            class_2338 wall = new class_2338(0, 65, 1);
            host.world.setBlockState(wall, class_2246.STONE.getDefaultState());
            host.tick(1);
            client.field_1690.field_1904.setPressed(true);
            assertFalse(manager.tryStartDrag(client), "behind a block");
            host.world.setBlockState(wall, class_2246.AIR.getDefaultState());
            host.tick(1);
            // A torch in the second hand alone is enough to refuse the drag, so both hands must be
            // empty.
            client.field_1724.setHands(class_1799.EMPTY, new class_1799("torch"));
            assertFalse(manager.tryStartDrag(client), "an item in hand");
            client.field_1724.setHands(class_1799.EMPTY, class_1799.EMPTY);
            assertTrue(manager.tryStartDrag(client));

            // The eye-to-torso distance at the moment of grabbing is the length the held body
            // keeps from the eye afterwards.
            double hold = alex.method_33571().method_1022(torso);
            host.tick(3);
            look(client, alex, 90.0F, -30.0F);
            host.tick(30);
            // The aim point is the eye pushed along the new view by that held distance; after 30
            // ticks the body's box center must lie within one block of it.
            class_243 aim = alex.method_33571().method_1019(alex.method_5720().method_1021(hold));
            assertTrue(center(steve).method_1022(aim) < 1.0D, "the torso follows the look: " + center(steve));

            client.field_1690.field_1904.setPressed(false);
            host.tick(20);
            // Twenty ticks after release the box center is below 65.5, so the body has dropped
            // back toward the floor top at 64 instead of staying up at the aim point.
            assertTrue(center(steve).method_10214() < 65.5D, "let go, it falls: " + center(steve));
        }
    }

    /** Where the player looks, on the server and on its client (the game sends it with each move). */
    private static void look(class_310 client, class_3222 player, float yaw, float pitch) {
        player.setRotation(yaw, pitch);
        client.field_1724.setRotation(yaw, pitch);
    }

    private static class_243 center(class_3222 player) {
        return player.method_5829().method_1005();
    }
}
