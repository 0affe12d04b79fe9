/*
 * Checks the air-drag helpers: the area a box or capsule shows to a flow direction, and the
 * velocity change that drag gives, including its caps, the in-water share and the minimum speed.
 */
package dev.ragdoll.physics;

import static dev.ragdoll.physics.RagdollAirMath.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class RagdollAirMathTest {
    private static final class_243 X = new class_243(1, 0, 0);
    private static final class_243 Y = new class_243(0, 1, 0);
    private static final class_243 Z = new class_243(0, 0, 1);

    @Test
    void aBoxShowsEachFaceAsFarAsItFacesTheAirflow() {
        // The flow runs along −x, so only the face spanned by the 0.2 and 0.3 half-extents shows:
        // 0.4 × 0.6 = 0.24.
        assertEquals(4 * 0.2 * 0.3, projectedAreaBox(new class_243(-5, 0, 0), X, Y, Z, 0.1, 0.2, 0.3), 1.0E-12);
        // At 45° between x and y, the two faces each show 1/√2 of their area; the X axis given at
        // length 2 changes nothing.
        assertEquals((4 * 0.2 * 0.3 + 4 * 0.1 * 0.3) / Math.sqrt(2),
                projectedAreaBox(new class_243(1, 1, 0), X.method_1021(2), Y, Z, 0.1, 0.2, 0.3), 1.0E-12);
        assertEquals(0.0, projectedAreaBox(class_243.field_1353, X, Y, Z, 0.1, 0.2, 0.3));
        // A zero half-extent gives zero area, even for the face that points straight into the
        // flow.
        assertEquals(0.0, projectedAreaBox(X, X, Y, Z, 0.0, 0.2, 0.3));
    }

    @Test
    void aCapsuleShowsItsEndCircleAndItsSideAsItTurnsAcross() {
        double circle = Math.PI * 0.11 * 0.11;
        assertEquals(circle, projectedAreaCapsule(Y, Y, 0.25, 0.11), 1.0E-12);
        // Flow across the axis adds the side rectangle, 2 × radius by 2 × half-length, to the end
        // circle.
        assertEquals(circle + 4 * 0.11 * 0.25, projectedAreaCapsule(X, Y, 0.25, 0.11), 1.0E-12);
        // At 45° the side rectangle counts at 1/√2.
        assertEquals(circle + 4 * 0.11 * 0.25 / Math.sqrt(2), projectedAreaCapsule(new class_243(1, 1, 0), Y, 0.25, 0.11), 1.0E-12);
        assertEquals(0.0, projectedAreaCapsule(X, Y, 0.25, 0.0));
    }

    @Test
    void dragSlowsAgainstTheMotionWithinItsCapsAndNotBelowTheMinimumSpeed() {
        class_243 velocity = new class_243(0, -6, 8);
        class_243 delta = velocityDelta(velocity, 1, 1, 1, 0.05);
        // The speed is 10, and the change of 0.025 opposes the motion: 0.6 of it on y and 0.8 of
        // it on z.
        assertEquals(0.015, delta.method_10214(), 1.0E-12);
        assertEquals(-0.02, delta.method_10215(), 1.0E-12);
        assertEquals(-0.01, velocityDelta(velocity, 1, 1, 0.5, 0.05).method_10215(), 1.0E-12, "partly in water");
        // A huge coefficient caps the change at 0.7 (0.56 / 0.8) with a last argument of 0.05, and
        // at 0.8 with 0.1.
        assertEquals(-0.56, velocityDelta(velocity, 1000, 1, 1, 0.05).method_10215(), 1.0E-12, "max acceleration");
        assertEquals(-0.64, velocityDelta(velocity, 1000, 1, 1, 0.1).method_10215(), 1.0E-12, "max loss fraction");
        assertEquals(class_243.field_1353, velocityDelta(velocity, 1, 1, 0.0, 0.05));
        // A speed of √0.18 ≈ 0.42 gives no change even with a huge coefficient.
        assertEquals(class_243.field_1353, velocityDelta(new class_243(0.3, 0, 0.3), 1000, 1, 1, 0.05));
    }
}
