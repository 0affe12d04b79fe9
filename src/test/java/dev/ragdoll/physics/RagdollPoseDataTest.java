/*
 * Checks that a pose built from exactly POINT_COUNT points keeps them in order, exposes named
 * joints at fixed indices, moves each point linearly toward the point at the same index in a
 * second pose, and rejects a list of 13 points.
 */
package dev.ragdoll.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class RagdollPoseDataTest {
    @Test
    void pointsKeepTheirOrderAndLerpMovesEachTowardItsTwin() {
        List<class_243> points = new ArrayList<>();
        List<class_243> moved = new ArrayList<>();
        for (int index = 0; index < RagdollPoseData.POINT_COUNT; index++) {
            points.add(new class_243(index, 0.0D, 0.0D));
            moved.add(new class_243(index, 2.0D * index, 4.0D));
        }
        RagdollPoseData pose = RagdollPoseData.fromPoints(points);
        assertEquals(points, pose.points());
        // Each point's x equals its index, so these checks tie the accessors to indices 0, 5, 10
        // and 13.
        assertEquals(new class_243(0, 0, 0), pose.headTop());
        assertEquals(new class_243(5, 0, 0), pose.rightElbow());
        assertEquals(new class_243(10, 0, 0), pose.leftHand());
        assertEquals(new class_243(13, 0, 0), pose.rightFoot());

        // Point i runs from (i, 0, 0) to (i, 2i, 4), so a factor of 0.25 gives (i, 0.5i, 1); for
        // example, index 4 lands at (4, 2, 1).
        RagdollPoseData halfway = pose.lerp(RagdollPoseData.fromPoints(moved), 0.25D);
        for (int index = 0; index < RagdollPoseData.POINT_COUNT; index++) {
            assertEquals(new class_243(index, 0.5D * index, 1.0D), halfway.points().get(index));
        }
        assertThrows(IllegalArgumentException.class, () -> RagdollPoseData.fromPoints(points.subList(0, 13)));
    }
}
