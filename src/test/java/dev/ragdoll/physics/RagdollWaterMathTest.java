/*
 * Exercises the static water helpers with fixed numbers: the surface height of a fluid cell,
 * whether a part's vertical span reaches into the water and what share of it is under, and the
 * velocity a current gives a part. In still water that velocity is a small sway, which must stay
 * horizontal and bounded and must differ between parts. Vector results are compared per component
 * within 1e-9.
 */
package dev.ragdoll.physics;

import static dev.ragdoll.physics.RagdollWaterMath.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class RagdollWaterMathTest {
    @Test
    void theSurfaceIsTheBlockPlusItsClampedFluidHeight() {
        // The fluid height is held to 0..1 and NaN counts as 0, so 1.7 gives 65.0 and both -0.3
        // and NaN give 64.0.
        assertEquals(64.5D, surfaceHeight(64, 0.5D));
        assertEquals(65.0D, surfaceHeight(64, 1.7D));
        assertEquals(64.0D, surfaceHeight(64, -0.3D));
        assertEquals(64.0D, surfaceHeight(64, Double.NaN));
    }

    @Test
    void aPartIsWetOnlyWhereItOverlapsTheCellBelowItsSurface() {
        // Arguments read as part bottom, part top, cell bottom and surface; a span that only
        // touches the cell bottom or the surface counts as dry, and a NaN top gives false.
        assertTrue(intersectsWater(64.2D, 65.1D, 65.0D, 65.9D));
        assertFalse(intersectsWater(64.2D, 65.0D, 65.0D, 65.9D), "ends where the cell starts");
        assertFalse(intersectsWater(65.9D, 66.5D, 65.0D, 65.9D), "starts at the surface");
        assertFalse(intersectsWater(64.2D, Double.NaN, 65.0D, 65.9D));
        // The expected values match the share of the span that lies below the third argument,
        // times the last argument, kept within 0 to 1: half of 64..66 is below 65 and 0.5 × 0.6 =
        // 0.3, a full cover with 1.5 is held to 1.0, and an inverted span gives 0.
        assertEquals(0.3D, submergedFraction(64.0D, 66.0D, 65.0D, 0.6D), 1.0E-12D);
        assertEquals(1.0D, submergedFraction(64.0D, 66.0D, 67.0D, 1.5D));
        assertEquals(0.0D, submergedFraction(64.0D, 66.0D, 63.0D, 1.0D));
        assertEquals(0.0D, submergedFraction(66.0D, 64.0D, 65.0D, 1.0D), "empty bounds");
    }

    @Test
    void theCurrentIsScaledCappedAndNotSteeperDownwardThanAllowed() {
        // The arguments after the flow are the tick, a long value and a part index, as the sway
        // test varies them; with this config an east flow of 1 comes out as 0.35, a flow of length
        // 10 is held to 0.45, and straight down is limited to -0.2.
        RagdollServerConfig.Water still = new RagdollServerConfig.Water(1, 1, 1, 0.35D, 0.45D, 0.5D, -0.2D, 0.0D);
        assertVector(0.35D, 0.0D, 0.0D, fluidVelocity(new class_243(1, 0, 0), 5, 9, 0, still));
        assertVector(0.0D, 0.0D, -0.45D, fluidVelocity(new class_243(0, 0, -10), 5, 9, 0, still));
        assertVector(0.0D, -0.2D, 0.0D, fluidVelocity(new class_243(0, -1, 0), 5, 9, 0, still));
        // A flow of length 5 under the second config must come out with length 0.4.
        assertEquals(0.4D, fluidVelocity(new class_243(3, 0, 4), 5, 9, 0,
                new RagdollServerConfig.Water(1, 1, 1, 1.0D, 5.0D, 0.4D, -0.2D, 0.3D)).method_1033(), 1.0E-9D);
    }

    @Test
    void stillWaterSwaysWithinItsSpeedAndDifferentlyPerPart() {
        double minimum = 0.0D;
        double maximum = 0.0D;
        // Over 400 ticks the sway must stay flat and within ±0.035 on x and z, and its x must come
        // near both bounds, so a sway stuck at zero fails.
        for (int tick = 0; tick < 400; tick++) {
            class_243 sway = fluidVelocity(class_243.field_1353, tick, 42L, 3);
            assertEquals(0.0D, sway.method_10214());
            assertTrue(Math.abs(sway.method_10216()) <= 0.035D && Math.abs(sway.method_10215()) <= 0.035D);
            minimum = Math.min(minimum, sway.method_10216());
            maximum = Math.max(maximum, sway.method_10216());
        }
        assertTrue(minimum < -0.034D && maximum > 0.034D);
        // Same tick and same long value, but part 3 against part 4, must give different x.
        assertNotEquals(fluidVelocity(class_243.field_1353, 7, 42L, 3).method_10216(),
                fluidVelocity(class_243.field_1353, 7, 42L, 4).method_10216());
    }

    private static void assertVector(double x, double y, double z, class_243 actual) {
        assertEquals(x, actual.method_10216(), 1.0E-9D);
        assertEquals(y, actual.method_10214(), 1.0E-9D);
        assertEquals(z, actual.method_10215(), 1.0E-9D);
    }
}
