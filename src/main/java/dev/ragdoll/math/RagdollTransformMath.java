/*
 * Converts world-space positions and directions into the frame of a rotated player model and turns
 * them into part rotations. Every public method passes its input through worldToModelDirection,
 * which undoes the body yaw and flips two axes. Callers must therefore pass the same body rotation
 * in degrees that rendering uses. Pivots come out scaled by 16 with an origin height added, while
 * rotations come out in radians as PartRotation records.
 */
package dev.ragdoll.math;

import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class RagdollTransformMath {
    /**
     * Added to the model-space height before scaling, so a model direction with height 0 maps to a
     * pivot height of 1.501 * 16 = 24.016.
     */
    public static final double MODEL_ORIGIN_HEIGHT = 1.501;

    private RagdollTransformMath() {
    }

    public static class_243 worldToModelPivot(class_243 worldPivot, class_243 entityPosition, float bodyRotationDegrees) {
        class_243 modelDirection = worldToModelDirection(worldPivot.method_1020(entityPosition), bodyRotationDegrees);
        // Example: a model direction of (0.25, -0.5, 0) becomes (4.0, 16.016, 0.0), because the
        // middle component is (-0.5 + 1.501) * 16.
        return new class_243(
                modelDirection.method_10216() * 16.0,
                (modelDirection.method_10214() + MODEL_ORIGIN_HEIGHT) * 16.0,
                modelDirection.method_10215() * 16.0
        );
    }

    public static PartRotation rotationForWorldDirection(class_243 worldDirection, float bodyRotationDegrees) {
        class_243 direction = worldToModelDirection(worldDirection, bodyRotationDegrees);
        // A near-zero direction has no defined angle, so it maps to the rest pose instead of being
        // normalised.
        if (direction.method_1027() < 1e-10) {
            return new PartRotation(0.0F, 0.0F, 0.0F);
        }

        class_243 normalized = direction.method_1029();
        // Only two angles are derived, so the middle rotation stays zero. The bounds -1 and 1 keep
        // the arcsine argument valid against rounding. Example: a normalised model direction (0,
        // 0, 1) gives xRotation = pi/2.
        float xRotation = (float) Math.asin(class_3532.method_15350(normalized.method_10215(), -1.0, 1.0));
        float zRotation = (float) Math.atan2(-normalized.method_10216(), normalized.method_10214());
        return new PartRotation(xRotation, 0.0F, zRotation);
    }

    /**
     * Builds a model rotation from a full frame given by a direction and a lateral vector.
     * The lateral vector is orthonormalized against the direction before conversion to
     * ZYX Euler angles; degenerate input falls back to the direction-only rotation.
     */
    public static PartRotation rotationForWorldFrame(class_243 worldDirection, class_243 worldLateral, float bodyRotationDegrees) {
        class_243 modelY = worldToModelDirection(worldDirection, bodyRotationDegrees);
        class_243 lateral = worldToModelDirection(worldLateral, bodyRotationDegrees);
        if (modelY.method_1027() < 1e-10 || lateral.method_1027() < 1e-10) {
            return rotationForWorldDirection(worldDirection, bodyRotationDegrees);
        }

        modelY = modelY.method_1029();
        // Removes the share of lateral that lies along modelY, so the two vectors end up
        // perpendicular.
        lateral = lateral.method_1020(modelY.method_1021(lateral.method_1026(modelY)));
        // A lateral parallel to the direction leaves almost nothing after the projection, so the
        // frame is undefined and the direction-only rotation is used.
        if (lateral.method_1027() < 1e-10) {
            return rotationForWorldDirection(worldDirection, bodyRotationDegrees);
        }
        lateral = lateral.method_1029();

        // The third axis completes the frame from two perpendicular unit vectors; its
        // normalisation only trims rounding.
        class_243 modelZ = lateral.method_1036(modelY).method_1029();
        // The columns are the part's X, Y and Z axes, so the matrix maps the rest axes onto the
        // requested frame.
        Matrix3f rotation = new Matrix3f()
                .setColumn(0, (float) lateral.method_10216(), (float) lateral.method_10214(), (float) lateral.method_10215())
                .setColumn(1, (float) modelY.method_10216(), (float) modelY.method_10214(), (float) modelY.method_10215())
                .setColumn(2, (float) modelZ.method_10216(), (float) modelZ.method_10214(), (float) modelZ.method_10215());
        Vector3f euler = rotation.getEulerAnglesZYX(new Vector3f());
        return new PartRotation(euler.x, euler.y, euler.z);
    }

    private static class_243 worldToModelDirection(class_243 worldDirection, float bodyRotationDegrees) {
        // Example: a body rotation of 90 degrees gives a render yaw of pi/2, and the next step
        // applies it with the opposite sign to undo it.
        float renderYaw = (float) Math.toRadians(180.0F - bodyRotationDegrees);
        class_243 unrotated = worldDirection.method_1024(-renderYaw);
        // Negates the first two components and keeps the third, matching the model's flipped axes.
        return new class_243(-unrotated.method_10216(), -unrotated.method_10214(), unrotated.method_10215());
    }

    public record PartRotation(float x, float y, float z) {
    }
}
