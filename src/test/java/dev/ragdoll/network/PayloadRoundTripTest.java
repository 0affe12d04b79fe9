/*
 * Writes payloads into a buffer, reads them back and compares them with the originals. The first
 * test chains three payloads in one buffer to check that each read consumes exactly the bytes its
 * write produced. The second test checks a snapshot's byte size and that its points survive a root
 * far from the origin.
 */
package dev.ragdoll.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ragdoll.physics.RagdollPoseData;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

class PayloadRoundTripTest {
    @Test
    void everyPayloadReadsBackWhatWasWritten() {
        class_2540 buffer = PacketByteBufs.create();
        SetRagdollPayload set = new SetRagdollPayload(true, new class_243(0.1D, -0.2D, 0.3D));
        RagdollStatePayload state = new RagdollStatePayload(300, false, new class_243(1.0D, 2.0D, 3.0D), -42L);
        DragRagdollPayload drag = new DragRagdollPayload(70_000, true, new class_243(-4.5D, 66.25D, 8.0D));
        set.write(buffer);
        state.write(buffer);
        drag.write(buffer);
        // Reads must follow the write order, since the payloads sit back to back in one buffer.
        assertEquals(set, SetRagdollPayload.read(buffer));
        assertEquals(state, RagdollStatePayload.read(buffer));
        assertEquals(drag, DragRagdollPayload.read(buffer));
        // Nothing is left over, so no read stopped short of what its write produced.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void snapshotPointsTravelAsFloatOffsetsFromTheRoot() {
        class_243 root = new class_243(1_000_000.5D, 70.0D, -2_000_000.25D);
        List<class_243> points = new ArrayList<>();
        for (int index = 0; index < RagdollPoseData.POINT_COUNT; index++) {
            // Steps of 0.125 and 0.0625 are exact binary fractions, so the float offsets
            // round-trip with no loss and the records compare equal.
            points.add(root.method_1031(index * 0.125D, -index * 0.0625D, 0.5D));
        }
        RagdollSnapshotPayload snapshot = new RagdollSnapshotPayload(7, 129, root, RagdollPoseData.fromPoints(points));
        class_2540 buffer = PacketByteBufs.create();
        snapshot.write(buffer);
        // The root takes three 8-byte doubles and each point three 4-byte floats; the 1 + 2 bytes
        // fit the id 7 and the sequence 129 as variable-length ints, where 129 needs a second
        // 7-bit group.
        assertEquals(1 + 2 + 3 * 8 + RagdollPoseData.POINT_COUNT * 3 * 4, buffer.readableBytes());
        assertEquals(snapshot, RagdollSnapshotPayload.read(buffer));
    }
}
