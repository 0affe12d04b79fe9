// Stand-in for Minecraft 1.20.1 BlockState (class_2680): a block with the fluid it holds.
package net.minecraft;

import java.util.List;

public record class_2680(class_2248 block, class_3610 fluid) {
    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862 tag) {
        return block.isIn(tag);
    }

    /** A solid block collides as a full cube; anything else has no collision. */
    public class_265 method_26220(class_1937 world, class_2338 position) {
        return new class_265(block.isSolid() ? List.of(new class_238(0, 0, 0, 1, 1, 1)) : List.of());
    }
}
