// Stand-in for Minecraft 1.20.1 FishingBobberEntity (class_1536): a rod's hook, which pulls a hooked entity
// toward the rod's owner.
package net.minecraft;

import java.util.UUID;

public class class_1536 extends class_1297 {
    private final class_1297 owner;

    public class_1536(class_1937 world, class_1297 owner) {
        super(world, UUID.randomUUID());
        this.owner = owner;
    }

    public class_1297 method_24921() {
        return owner;
    }

    public void method_6954(class_1297 target) {
        target.method_18799(target.method_18798().method_1019(owner.method_19538().method_1020(method_19538()).method_1021(0.1D)));
    }
}
