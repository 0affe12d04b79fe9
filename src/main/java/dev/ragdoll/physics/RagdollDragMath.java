package dev.ragdoll.physics;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Stateless helpers for dragging a ragdoll part: velocityDelta drives a part toward a target point
 * like a damped spring, with caps from RagdollServerConfig.Grab, and rayHitDistance finds where a
 * ray first enters a sphere. Non-finite or degenerate input gives field_1353 or positive infinity.
 */
public final class RagdollDragMath {
    /**
     * 0.0004 is the square of 0.02, so both the position error and the velocity must be under 0.02
     * in length for the dead zone to apply.
     */
    private static final double POSITION_DEAD_ZONE_SQUARED = 0.0004;

    private RagdollDragMath() {}

    public static class_243 velocityDelta(class_243 partPosition, class_243 partVelocityPerTick,
                                          class_243 targetPosition) {
        return velocityDelta(partPosition, partVelocityPerTick, targetPosition,
            RagdollServerConfig.defaults().grab());
    }

    public static class_243 velocityDelta(class_243 partPosition, class_243 partVelocityPerTick,
                                          class_243 targetPosition, RagdollServerConfig.Grab config) {
        if (!isFinite(partPosition) || !isFinite(partVelocityPerTick) || !isFinite(targetPosition))
            return class_243.field_1353;
        class_243 cursorError = targetPosition.method_1020(partPosition);
        // Both conditions are required: a part that is close to the target but still moving gets
        // corrected so it stops.
        if (cursorError.method_1027() < POSITION_DEAD_ZONE_SQUARED
            && partVelocityPerTick.method_1027() < POSITION_DEAD_ZONE_SQUARED)
            return class_243.field_1353;
        // The correction is the error times springStrength minus the velocity times
        // velocityDamping, then limited to maximumVelocityDelta by clampMagnitude.
        class_243 desiredCorrection = cursorError.method_1021(config.springStrength()).method_1020(
            partVelocityPerTick.method_1021(config.velocityDamping()));
        return RagdollImpulseMath.clampMagnitude(desiredCorrection, config.maximumVelocityDelta());
    }

    /**
     * Example: origin at zero, direction along z, a sphere of radius 1 centered at z = 5 gives
     * projection 5, closestDistanceSquared 0 and entry distance 4. A center behind the origin
     * (projection below 0) is rejected even when the origin lies inside the sphere; a miss returns
     * positive infinity and a hit is held within 0 to maximumDistance.
     */
    public static double rayHitDistance(class_243 origin, class_243 direction, class_243 center,
                                          double radius, double maximumDistance) {
        if (!isFinite(origin) || !isFinite(direction) || !isFinite(center)
            || !Double.isFinite(radius) || radius <= 0.0
            || !Double.isFinite(maximumDistance) || maximumDistance <= 0.0
            || direction.method_1027() < 1.0e-12) return Double.POSITIVE_INFINITY;
        class_243 normalizedDirection = direction.method_1029();
        class_243 toCenter = center.method_1020(origin);
        double projection = toCenter.method_1026(normalizedDirection);
        if (projection < 0.0 || projection - radius > maximumDistance) {
            return Double.POSITIVE_INFINITY;
        }
        double closestDistanceSquared = toCenter.method_1027() - projection * projection;
        double radiusSquared = radius * radius;
        if (closestDistanceSquared > radiusSquared) return Double.POSITIVE_INFINITY;
        double entryDistance = projection - Math.sqrt(Math.max(0.0, radiusSquared - closestDistanceSquared));
        return class_3532.method_15350(entryDistance, 0.0, maximumDistance);
    }

    private static boolean isFinite(class_243 value) {
        return value != null && Double.isFinite(value.method_10216()) && Double.isFinite(value.method_10214())
            && Double.isFinite(value.method_10215());
    }
}
