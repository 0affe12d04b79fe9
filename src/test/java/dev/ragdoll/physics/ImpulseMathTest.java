/*
 * Checks the impulse helpers with hand-worked numbers. Clamping keeps direction and drops
 * non-finite input. External knockback scales a push, caps it and drops tiny ones. A nearby
 * entity's push depends on how fast it approaches and is limited by the interaction config.
 */
package dev.ragdoll.physics;

import static dev.ragdoll.physics.RagdollImpulseMath.clampMagnitude;
import static dev.ragdoll.physics.RagdollImpulseMath.externalKnockback;
import static dev.ragdoll.physics.RagdollInteractionMath.calculateImpulse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class ImpulseMathTest {
    private static final class_243 ZERO = v(0, 0, 0);

    @Test
    void clampingKeepsTheDirectionAndShortOrNonFiniteMovesAreDropped() {
        // (3, 0, 4) has length 5, so scaling it to length 1 gives (0.6, 0, 0.8).
        near(v(0.6, 0, 0.8), clampMagnitude(v(3, 0, 4), 1));
        near(ZERO, clampMagnitude(v(Double.NaN, 0, 0), 1));
        // 0.4 × 1.35 = 0.54 stays under the 1.2 cap, while 1 × 1.35 = 1.35 is cut to 1.2.
        near(v(0, 0.54, 0), externalKnockback(v(0, 0.4, 0), 1.35, 0.0025, 1.2));
        near(v(0, 0, -1.2), externalKnockback(v(0, 0, -1), 1.35, 0.0025, 1.2));
        // 0.049 squared is 0.002401, under 0.0025, and this push comes back as zero rather than
        // scaled.
        near(ZERO, externalKnockback(v(0, 0.049, 0), 1.35, 0.0025, 1.2));
    }

    @Test
    void anApproachingEntityPushesTheRagdollAwayByTheirRelativeSpeed() {
        var config = RagdollServerConfig.defaults().interaction();
        class_243 center = v(0, 64, 0), other = v(1, 64, 0);
        // strength 0.035 + 0.2 * 0.8, upward 0.22 of it
        near(v(-0.195, 0.0429, 0), calculateImpulse(center, v(0.1, 0, 0), other, v(-0.1, 0, 0), config));
        // With both at the same point, the push runs against the ragdoll's own motion; 0.035 + 2 ×
        // 0.8 caps at 0.32, and the upward share 0.22 × 0.32 = 0.0704 caps at 0.07.
        near(v(0.32, 0.07, 0), calculateImpulse(center, v(-2, 0, 0), center, ZERO, config));
        // An entity moving away gives no push.
        near(ZERO, calculateImpulse(center, ZERO, other, v(0.2, 0, 0), config));
        var noBase = new RagdollServerConfig.Interaction(1.35, 0.01, 0, 0.8, 0.04, 0.32, 0.22, 0.07, 0.35);
        // With no base strength, 0.02 × 0.8 = 0.016 is raised to the 0.04 floor, and 0.22 × 0.04 =
        // 0.0088 goes upward.
        near(v(0, 0.0088, -0.04), calculateImpulse(center, ZERO, v(0, 64, 1), v(0, 0, -0.02), noBase));
    }

    private static class_243 v(double x, double y, double z) {
        return new class_243(x, y, z);
    }

    private static void near(class_243 expected, class_243 actual) {
        assertTrue(expected.method_1022(actual) < 1.0E-9, expected + " != " + actual);
    }
}
