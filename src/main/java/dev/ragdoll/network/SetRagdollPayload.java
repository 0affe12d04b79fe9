/*
 * Serializes a ragdoll toggle made of a flag and a three-double momentum, with no entity id,
 * registered as set_ragdoll_v2; read and write share one field order: flag first, then the three
 * doubles.
 */
package dev.ragdoll.network;

import dev.ragdoll.RagdollMod;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public record SetRagdollPayload(boolean active, class_243 momentum) {
    public static final class_2960 ID = RagdollMod.id("set_ragdoll_v2");

    public static SetRagdollPayload read(class_2540 input) {
        return new SetRagdollPayload(input.readBoolean(),
            new class_243(input.readDouble(), input.readDouble(), input.readDouble()));
    }

    public void write(class_2540 output) {
        output.writeBoolean(this.active);
        output.writeDouble(this.momentum.method_10216());
        output.writeDouble(this.momentum.method_10214());
        output.writeDouble(this.momentum.method_10215());
    }
}
