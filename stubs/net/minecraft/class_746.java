// Stand-in for Minecraft 1.20.1 ClientPlayerEntity (class_746): the client's own player, with its movement input.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_743();

    public class_746(class_638 world, UUID uuid) {
        super(world, uuid);
    }
}
