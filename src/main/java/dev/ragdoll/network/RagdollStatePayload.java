/*
 * Serializes a ragdoll on/off change for one entity together with a three-double impulse and a
 * long seed, registered as ragdoll_state_v2. read takes the fields back in the same order write
 * puts them out, so the two methods must change together.
 */
package dev.ragdoll.network;

import dev.ragdoll.RagdollMod;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public record RagdollStatePayload(int entityId, boolean active, class_243 impulse, long seed) {
    public static final class_2960 ID = RagdollMod.id("ragdoll_state_v2");

    public static RagdollStatePayload read(class_2540 input) {
        return new RagdollStatePayload(input.method_10816(), input.readBoolean(),
            new class_243(input.readDouble(), input.readDouble(), input.readDouble()), input.readLong());
    }

    /**
     * Field order on the wire is id, flag, the impulse's three doubles, then the seed.
     */
    public void write(class_2540 output) {
        output.method_10804(this.entityId);
        output.writeBoolean(this.active);
        output.writeDouble(this.impulse.method_10216());
        output.writeDouble(this.impulse.method_10214());
        output.writeDouble(this.impulse.method_10215());
        output.writeLong(this.seed);
    }
}
