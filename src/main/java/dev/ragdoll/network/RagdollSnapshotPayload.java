/*
 * Serializes a full ragdoll pose for one entity with a sequence number: the root position goes out
 * as three doubles, then each of the POINT_COUNT pose points as three floats relative to that
 * root. read rebuilds absolute points with toAbsolute and hands them to
 * RagdollPoseData.fromPoints, which rejects any count other than POINT_COUNT.
 */
package dev.ragdoll.network;

import dev.ragdoll.RagdollMod;
import dev.ragdoll.physics.RagdollPoseData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public record RagdollSnapshotPayload(int entityId, int sequence, class_243 root, RagdollPoseData pose) {
    public static final class_2960 ID = RagdollMod.id("ragdoll_snapshot_v2");

    public static RagdollSnapshotPayload read(class_2540 input) {
        int entityId = input.method_10816();
        int sequence = input.method_10816();
        class_243 root = new class_243(input.readDouble(), input.readDouble(), input.readDouble());
        // The reader takes exactly POINT_COUNT triples, matching write, which emits every entry of
        // pose.points(), a list of the same fixed length.
        List<class_243> points = new ArrayList<>(RagdollPoseData.POINT_COUNT);
        for (int index = 0; index < RagdollPoseData.POINT_COUNT; index++) {
            // Adding the float offset back to the double root means only the offset is rounded to
            // float precision, not the absolute coordinate.
            points.add(toAbsolute(root, new class_243(input.readFloat(), input.readFloat(), input.readFloat())));
        }
        return new RagdollSnapshotPayload(entityId, sequence, root, RagdollPoseData.fromPoints(points));
    }

    public void write(class_2540 output) {
        output.method_10804(this.entityId);
        output.method_10804(this.sequence);
        output.writeDouble(this.root.method_10216());
        output.writeDouble(this.root.method_10214());
        output.writeDouble(this.root.method_10215());
        // Pose points are sent as float offsets from the root position.
        for (class_243 point : this.pose.points()) {
            class_243 relative = toRelative(this.root, point);
            output.writeFloat((float) relative.method_10216());
            output.writeFloat((float) relative.method_10214());
            output.writeFloat((float) relative.method_10215());
        }
    }

    /**
     * toRelative and toAbsolute are the two halves of one round trip, so a change to either must
     * be mirrored in the other.
     */
    static class_243 toRelative(class_243 root, class_243 point) {
        return point.method_1020(root);
    }

    static class_243 toAbsolute(class_243 root, class_243 relative) {
        return root.method_1019(relative);
    }
}
