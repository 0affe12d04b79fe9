package dev.ragdoll.physics;

import net.minecraft.class_243;

/**
 * Vector caps shared by the physics helpers; any non-finite input returns field_1353.
 */
public final class RagdollImpulseMath {
    private RagdollImpulseMath() {}

    /**
     * A non-positive or non-finite maximum yields field_1353, not the input.
     */
    public static class_243 clampMagnitude(class_243 value, double maximum) {
        if (!isFinite(value) || !Double.isFinite(maximum) || maximum <= 0.0) return class_243.field_1353;
        double lengthSquared = value.method_1027();
        // Only vectors longer than maximum are rescaled, to exactly maximum; shorter ones are
        // returned as given.
        return lengthSquared > maximum * maximum
            ? value.method_1021(maximum / Math.sqrt(lengthSquared)) : value;
    }

    public static class_243 externalKnockback(
        class_243 observed, double multiplier, double minimumLengthSquared, double maximum
    ) {
        // A value below minimumLengthSquared counts as no knockback; others are multiplied by
        // multiplier and then capped at maximum.
        if (!isFinite(observed) || !Double.isFinite(multiplier) || multiplier <= 0.0
            || observed.method_1027() < minimumLengthSquared) return class_243.field_1353;
        return clampMagnitude(observed.method_1021(multiplier), maximum);
    }

    private static boolean isFinite(class_243 value) {
        return Double.isFinite(value.method_10216()) && Double.isFinite(value.method_10214())
            && Double.isFinite(value.method_10215());
    }
}
