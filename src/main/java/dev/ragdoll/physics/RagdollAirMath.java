package dev.ragdoll.physics;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Stateless drag helpers: two functions estimate the area a box or a capsule shows to an airflow,
 * and velocityDelta turns that area, a volume and an exposure into a velocity change whose caps
 * come from RagdollServerConfig.Air. Invalid, non-finite or degenerate input yields 0.0 or
 * field_1353 instead of throwing.
 */
public final class RagdollAirMath {
    private RagdollAirMath() {}

    /**
     * Each face area of the box, 4·halfY·halfZ and so on, is weighted by the absolute method_1026
     * value of the flow direction with the axis normal to that face, and the three terms are
     * summed.
     */
    public static double projectedAreaBox(class_243 airflow, class_243 axisX, class_243 axisY,
                                          class_243 axisZ, double halfX, double halfY, double halfZ) {
        if (!isPositiveFinite(halfX) || !isPositiveFinite(halfY) || !isPositiveFinite(halfZ)) return 0.0;
        class_243 direction = normalizedOrZero(airflow);
        class_243 x = normalizedOrZero(axisX);
        class_243 y = normalizedOrZero(axisY);
        class_243 z = normalizedOrZero(axisZ);
        // normalizedOrZero returns the field_1353 instance itself on failure, so this reference
        // comparison detects a zero-length or non-finite input vector.
        if (direction == class_243.field_1353 || x == class_243.field_1353 || y == class_243.field_1353
            || z == class_243.field_1353) return 0.0;
        return Math.abs(direction.method_1026(x)) * 4.0 * halfY * halfZ
            + Math.abs(direction.method_1026(y)) * 4.0 * halfX * halfZ
            + Math.abs(direction.method_1026(z)) * 4.0 * halfX * halfY;
    }

    /**
     * The end-cap term π·r² is always added, while the side term 4·r·halfCylinder is scaled by
     * sideFacing; when parallel is 1, sideFacing is 0 and only π·r² remains.
     */
    public static double projectedAreaCapsule(class_243 airflow, class_243 axis,
                                              double halfCylinder, double radius) {
        if (!isNonNegativeFinite(halfCylinder) || !isPositiveFinite(radius)) return 0.0;
        class_243 direction = normalizedOrZero(airflow);
        class_243 capsuleAxis = normalizedOrZero(axis);
        if (direction == class_243.field_1353 || capsuleAxis == class_243.field_1353) return 0.0;
        // The bounds 0 and 1 keep parallel·parallel at most 1, so the square root below never sees
        // a negative argument.
        double parallel = class_3532.method_15350(Math.abs(direction.method_1026(capsuleAxis)), 0.0, 1.0);
        double sideFacing = Math.sqrt(Math.max(0.0, 1.0 - parallel * parallel));
        return Math.PI * radius * radius + 4.0 * radius * halfCylinder * sideFacing;
    }

    public static class_243 velocityDelta(class_243 velocity, double projectedArea, double volume,
                                          double airExposure, double timeStep) {
        return velocityDelta(velocity, projectedArea, volume, airExposure,
            timeStep, RagdollServerConfig.defaults().air());
    }

    public static class_243 velocityDelta(class_243 velocity, double projectedArea, double volume,
                                          double airExposure, double timeStep,
                                          RagdollServerConfig.Air config) {
        // Any non-finite, zero or negative input returns field_1353, so callers may add the result
        // without first checking it.
        if (!isFinite(velocity) || !isPositiveFinite(projectedArea) || !isPositiveFinite(volume)
            || !Double.isFinite(airExposure) || airExposure <= 0.0
            || !isPositiveFinite(timeStep)) return class_243.field_1353;
        double speed = velocity.method_1033();
        if (!Double.isFinite(speed) || speed < config.minimumSpeed()) return class_243.field_1353;

        double exposure = class_3532.method_15350(airExposure, 0.0, 1.0);
        // Example: with dragScale 1, exposure 1, area/volume 2 and speed 0.5, acceleration is
        // 1·1·2·0.25 = 0.5; at timeStep 1 the loss is 0.5, then capped at
        // 0.5·maxSpeedLossFraction.
        double accelerationMagnitude = config.dragScale() * exposure
            * (projectedArea / volume) * speed * speed;
        accelerationMagnitude = Math.min(accelerationMagnitude, config.maxAcceleration());
        double speedLoss = accelerationMagnitude * timeStep;
        // Capping the loss at a fraction of speed bounds the change so a large timeStep cannot
        // push the velocity past zero whenever that fraction is at most 1.
        speedLoss = Math.min(speedLoss, speed * config.maxSpeedLossFraction());
        // Scaling velocity by −speedLoss/speed gives a delta along the velocity, pointing the
        // other way, with length speedLoss.
        return velocity.method_1021(-speedLoss / speed);
    }

    /**
     * The 1.0e-12 threshold rejects vectors shorter than 1.0e-6, where dividing by the length
     * would be unstable.
     */
    private static class_243 normalizedOrZero(class_243 vector) {
        if (!isFinite(vector)) return class_243.field_1353;
        double lengthSquared = vector.method_1027();
        return lengthSquared > 1.0e-12 && Double.isFinite(lengthSquared)
            ? vector.method_1021(1.0 / Math.sqrt(lengthSquared)) : class_243.field_1353;
    }

    private static boolean isFinite(class_243 vector) {
        return vector != null && Double.isFinite(vector.method_10216()) && Double.isFinite(vector.method_10214())
            && Double.isFinite(vector.method_10215());
    }

    private static boolean isPositiveFinite(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static boolean isNonNegativeFinite(double value) {
        return Double.isFinite(value) && value >= 0.0;
    }
}
