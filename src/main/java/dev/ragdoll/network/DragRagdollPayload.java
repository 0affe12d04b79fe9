/*
 * Serializes a grab request for one entity: its id, an on/off flag and a three-double position,
 * registered under the ID drag_ragdoll_v1; read must consume fields in exactly the order write
 * emits them.
 */
package dev.ragdoll.network;

import dev.ragdoll.RagdollMod;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public record DragRagdollPayload(int entityId, boolean active, class_243 grabPosition) {
    public static final class_2960 ID = RagdollMod.id("drag_ragdoll_v1");

    /**
     * Java evaluates constructor arguments left to right, so the id, the flag and then the x, y, z
     * doubles are read in write's order.
     */
    public static DragRagdollPayload read(class_2540 input) {
        return new DragRagdollPayload(input.method_10816(), input.readBoolean(),
            new class_243(input.readDouble(), input.readDouble(), input.readDouble()));
    }

    public void write(class_2540 output) {
        output.method_10804(this.entityId);
        output.writeBoolean(this.active);
        output.writeDouble(this.grabPosition.method_10216());
        output.writeDouble(this.grabPosition.method_10214());
        output.writeDouble(this.grabPosition.method_10215());
    }
}
