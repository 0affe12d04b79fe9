/*
 * Poses a biped model on the client from a ragdoll physics snapshot. apply takes each body part's
 * world-space pivot joint and a direction built from the pose's joints, and passes them to
 * configure. configure converts them through RagdollTransformMath into a model-space pivot and
 * three rotation angles, which it writes straight onto the part. Only the torso also passes the
 * shoulder-to-shoulder lateral vector so its twist is kept; the head and limbs use their direction
 * alone. For class_591 models, the six extra parts then take their transforms from the six base
 * parts.
 */
package dev.ragdoll.client.render;

import dev.ragdoll.math.RagdollTransformMath;
import dev.ragdoll.physics.RagdollPoseData;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public final class RagdollModelPose {
    private RagdollModelPose() {
    }

    /**
     * Changes the given model's parts in place and returns nothing, so the pose lasts until
     * something else writes those parts again.
     */
    public static void apply(class_572<?> model, class_243 entityPosition, float bodyRotation,
            RagdollPoseData pose) {
        class_243 shoulderCenter = midpoint(pose.leftShoulder(), pose.rightShoulder());
        class_243 hipCenter = midpoint(pose.leftHip(), pose.rightHip());
        // Computed once and passed to all six configure calls, but configure only reads it for the
        // torso, the one call with preserveTwist set to true.
        class_243 torsoLateral = pose.leftShoulder().method_1020(pose.rightShoulder());

        // The head pivots at the neck, and its direction comes from the neck and headTop points.
        // The torso is built the same way, from the hip center and the shoulder center.
        configure(model.field_3398, pose.neck(), pose.neck().method_1020(pose.headTop()),
                torsoLateral, false, entityPosition, bodyRotation);
        configure(model.field_3391, shoulderCenter, hipCenter.method_1020(shoulderCenter),
                torsoLateral, true, entityPosition, bodyRotation);

        configure(model.field_27433, pose.leftShoulder(),
                bentDirection(pose.leftShoulder(), pose.leftElbow(), pose.leftHand()),
                torsoLateral, false, entityPosition, bodyRotation);
        configure(model.field_3401, pose.rightShoulder(),
                bentDirection(pose.rightShoulder(), pose.rightElbow(), pose.rightHand()),
                torsoLateral, false, entityPosition, bodyRotation);
        configure(model.field_3397, pose.leftHip(),
                bentDirection(pose.leftHip(), pose.leftKnee(), pose.leftFoot()),
                torsoLateral, false, entityPosition, bodyRotation);
        configure(model.field_3392, pose.rightHip(),
                bentDirection(pose.rightHip(), pose.rightKnee(), pose.rightFoot()),
                torsoLateral, false, entityPosition, bodyRotation);

        // These copies read the transforms that the configure calls above just wrote, so they must
        // stay after those calls.
        if (model instanceof class_591 playerModel) {
            playerModel.field_3394.method_32085(model.field_3398.method_32084());
            playerModel.field_3483.method_32085(model.field_3391.method_32084());
            playerModel.field_3484.method_32085(model.field_27433.method_32084());
            playerModel.field_3486.method_32085(model.field_3401.method_32084());
            playerModel.field_3482.method_32085(model.field_3397.method_32084());
            playerModel.field_3479.method_32085(model.field_3392.method_32084());
        }
    }

    /**
     * Replaces all six pivot and rotation fields of the part. When preserveTwist is false,
     * worldLateral is not passed on at all.
     */
    private static void configure(class_630 part, class_243 worldPivot, class_243 worldDirection,
            class_243 worldLateral, boolean preserveTwist,
            class_243 entityPosition, float bodyRotation) {
        class_243 pivot = RagdollTransformMath.worldToModelPivot(
                worldPivot, entityPosition, bodyRotation);
        RagdollTransformMath.PartRotation rotation = preserveTwist
                ? RagdollTransformMath.rotationForWorldFrame(
                        worldDirection, worldLateral, bodyRotation)
                : RagdollTransformMath.rotationForWorldDirection(worldDirection, bodyRotation);
        // The math helpers work in doubles, but the part fields are floats, so each pivot
        // coordinate is narrowed here.
        part.field_3657 = (float) pivot.method_10216();
        part.field_3656 = (float) pivot.method_10214();
        part.field_3655 = (float) pivot.method_10215();
        part.field_3654 = rotation.x();
        part.field_3675 = rotation.y();
        part.field_3674 = rotation.z();
    }

    private static class_243 midpoint(class_243 first, class_243 second) {
        return first.method_1019(second).method_1021(0.5);
    }

    /**
     * Combines the upper and lower segments of a limb so a bent limb points between them. If
     * method_1027 of either segment is below 1.0e-7, for example when the elbow sits on the
     * shoulder, the combination is skipped and the plain start-to-end vector is returned.
     */
    private static class_243 bentDirection(class_243 start, class_243 joint, class_243 end) {
        class_243 upper = joint.method_1020(start);
        class_243 lower = end.method_1020(joint);
        if (upper.method_1027() < 1.0e-7 || lower.method_1027() < 1.0e-7) {
            return end.method_1020(start);
        }
        return upper.method_1029().method_1019(lower.method_1029());
    }
}
