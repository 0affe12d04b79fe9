// Stand-in for Minecraft 1.20.1 Block (class_2248): a kind of block, solid (a full cube to collide with)
// or not, with its tags.
package net.minecraft;

import java.util.Set;

public final class class_2248 {
    private final String name;
    private final boolean solid;
    private final Set<class_6862> tags;

    public class_2248(String name, boolean solid, class_6862... tags) {
        this.name = name;
        this.solid = solid;
        this.tags = Set.of(tags);
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isIn(class_6862 tag) {
        return tags.contains(tag);
    }

    /** The block's plain state: no fluid in it. */
    public class_2680 getDefaultState() {
        return new class_2680(this, class_3610.EMPTY);
    }

    @Override
    public String toString() {
        return name;
    }
}
