/*
 * Checks the drag helpers with hand-worked numbers: where a look ray first enters a sphere, and
 * the spring-and-damping pull toward a target with its cap and its cases that return zero.
 */
package dev.ragdoll.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class RagdollDragMathTest {
    private static final class_243 O = class_243.field_1353;
    private static final double INF = Double.POSITIVE_INFINITY;

    @Test
    void theRayEntersASphereOnlyAheadAndWithinReach() {
        class_243 along = new class_243(0.0D, 0.0D, 2.0D);
        // The direction has length 2, yet the result is 4 blocks, so the distance does not depend
        // on that length.
        assertEquals(4.0D, RagdollDragMath.rayHitDistance(O, along, new class_243(0.0D, 0.0D, 5.0D), 1.0D, 8.0D), 1e-9);
        // An offset of 0.6 leaves a half-chord of √(1 − 0.36) = 0.8, so the ray enters at 5 − 0.8
        // = 4.2.
        assertEquals(4.2D, RagdollDragMath.rayHitDistance(O, along, new class_243(0.6D, 0.0D, 5.0D), 1.0D, 8.0D), 1e-9);
        // A center inside the sphere gives 0.
        assertEquals(0.0D, RagdollDragMath.rayHitDistance(O, along, new class_243(0.0D, 0.0D, 0.5D), 1.0D, 8.0D), 1e-9);
        assertEquals(INF, RagdollDragMath.rayHitDistance(O, along, new class_243(1.1D, 0.0D, 5.0D), 1.0D, 8.0D));
        assertEquals(INF, RagdollDragMath.rayHitDistance(O, along, new class_243(0.0D, 0.0D, -5.0D), 1.0D, 8.0D));
        // Contact at 4 lies past a reach of 3.9, so the result is infinite.
        assertEquals(INF, RagdollDragMath.rayHitDistance(O, along, new class_243(0.0D, 0.0D, 5.0D), 1.0D, 3.9D));
    }

    @Test
    void thePullIsASpringLessDampingCappedAtTheMaximumDelta() {
        // defaults: spring 0.18, damping 0.50, maximum delta 0.18
        assertVec(0.09D, 0.0D, 0.0D, RagdollDragMath.velocityDelta(O, O, new class_243(0.5D, 0.0D, 0.0D)));
        // The spring gives 0.09 on x and the second argument is damped by half, so x = 0.09 − 0.05
        // and z = −0.05.
        assertVec(0.04D, 0.0D, -0.05D, RagdollDragMath.velocityDelta(O, new class_243(0.1D, 0.0D, 0.1D),
                new class_243(0.5D, 0.0D, 0.0D)));
        // 3 × 0.18 = 0.54 is cut to the 0.18 cap.
        assertVec(0.0D, 0.18D, 0.0D, RagdollDragMath.velocityDelta(O, O, new class_243(0.0D, 3.0D, 0.0D)));
        // The spring gives 0.0018 and the damping 0.005; the small net −0.0032 comes back as zero.
        assertVec(0.0D, 0.0D, 0.0D, RagdollDragMath.velocityDelta(O, new class_243(0.01D, 0.0D, 0.0D),
                new class_243(0.01D, 0.0D, 0.0D)));
        assertVec(0.0D, 0.0D, 0.0D, RagdollDragMath.velocityDelta(O, O, new class_243(Double.NaN, 0.0D, 0.0D)));
    }

    private static void assertVec(double x, double y, double z, class_243 actual) {
        assertEquals(0.0D, actual.method_1022(new class_243(x, y, z)), 1e-9, actual::toString);
    }
}
