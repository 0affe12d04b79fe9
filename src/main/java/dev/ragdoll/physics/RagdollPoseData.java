package dev.ragdoll.physics;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.class_243;

/**
 * Holds the fourteen named points of a ragdoll pose in a fixed order, converting to and from a
 * list and blending two poses point by point.
 */
public record RagdollPoseData(
    class_243 headTop, class_243 neck, class_243 leftShoulder, class_243 rightShoulder,
    class_243 leftElbow, class_243 rightElbow, class_243 leftHip, class_243 rightHip,
    class_243 leftKnee, class_243 rightKnee, class_243 leftHand, class_243 rightHand,
    class_243 leftFoot, class_243 rightFoot
) {
    public static final int POINT_COUNT = 14;

    /**
     * Index i of the list fills the i-th component, so any change in component order changes what
     * each list slot means.
     */
    public static RagdollPoseData fromPoints(List<class_243> points) {
        if (points.size() != POINT_COUNT) {
            throw new IllegalArgumentException("Expected 14 ragdoll points, got " + points.size());
        }
        return new RagdollPoseData(points.get(0), points.get(1), points.get(2), points.get(3),
            points.get(4), points.get(5), points.get(6), points.get(7), points.get(8),
            points.get(9), points.get(10), points.get(11), points.get(12), points.get(13));
    }

    /**
     * The order here matches fromPoints, so fromPoints(points()) rebuilds an equal pose.
     */
    public List<class_243> points() {
        return List.of(headTop, neck, leftShoulder, rightShoulder, leftElbow, rightElbow,
            leftHip, rightHip, leftKnee, rightKnee, leftHand, rightHand, leftFoot, rightFoot);
    }

    /**
     * Each point is blended with method_35590 against the point at the same index in target, using
     * one alpha for all fourteen.
     */
    public RagdollPoseData lerp(RagdollPoseData target, double alpha) {
        List<class_243> first = this.points();
        List<class_243> second = target.points();
        return fromPoints(IntStream.range(0, POINT_COUNT)
            .mapToObj(index -> first.get(index).method_35590(second.get(index), alpha))
            .toList());
    }
}
