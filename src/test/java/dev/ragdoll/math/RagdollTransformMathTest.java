/*
 * Checks that the world-to-model pivot and the part rotations land back on the world points they
 * came from when drawn the way the player renderer draws. Each check runs at body yaws 0, 37 and
 * −120.
 */
package dev.ragdoll.math;

import static dev.ragdoll.math.RagdollTransformMath.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RagdollTransformMathTest {
    @Test
    void pivotsAndAnglesAreDrawnBackWhereTheyAreInTheWorld() {
        class_243 dir = new class_243(0.3, -0.8, 0.5);
        class_243 lateral = new class_243(0.6, 0.1, -0.2);
        class_243 along = dir.method_1029();
        // side is lateral with its component along the unit direction removed, then scaled to unit
        // length, so it is square to along.
        class_243 side = lateral.method_1020(along.method_1021(lateral.method_1026(along))).method_1029();
        for (float yaw : new float[] {0, 37, -120}) {
            class_243 pivot = worldToModelPivot(dir.method_1031(3, 64, -2), new class_243(3, 64, -2), yaw);
            // The pivot is in sixteenths of a block and counts down from 1.501 above the origin;
            // dividing by 16 and taking away 1.501 turns it back into a model point in blocks.
            assertDrawn(dir, pivot.method_1021(1 / 16.0).method_1031(0, -1.501, 0), null, yaw);
            PartRotation torso = rotationForWorldFrame(dir, lateral, yaw);
            // The torso rotation must carry model up onto the direction and model +x onto side.
            assertDrawn(along, new class_243(0, 1, 0), torso, yaw);
            assertDrawn(side, new class_243(1, 0, 0), torso, yaw);
        }
        // A frame whose lateral vector equals its direction gives the same angles as the
        // single-direction call.
        assertEquals(rotationForWorldDirection(dir, 10), rotationForWorldFrame(dir, dir, 10));
    }

    /** A model point (blocks) turned by a part's angles, as the player renderer draws it. */
    private static void assertDrawn(class_243 expected, class_243 model, PartRotation part, float bodyYaw) {
        Vector3f point = new Vector3f((float) model.method_10216(), (float) model.method_10214(), (float) model.method_10215());
        if (part != null) {
            new Quaternionf().rotationZYX(part.z(), part.y(), part.x()).transform(point);
        }
        // Negating x and y and then turning by 180 − yaw about y matches the renderer; at yaw 0
        // the result is x kept and y and z negated.
        new Quaternionf().rotationY((float) Math.toRadians(180 - bodyYaw)).transform(point.mul(-1, -1, 1));
        assertEquals(0, expected.method_1022(new class_243(point.x, point.y, point.z)), 1e-4);
    }
}
