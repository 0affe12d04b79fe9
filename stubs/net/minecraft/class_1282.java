// Stand-in for Minecraft 1.20.1 DamageSource (class_1282): the kind of a hit (its tags) and where it came from.
package net.minecraft;

import java.util.Set;

public final class class_1282 {
    private final Set<class_6862> tags;
    private final class_243 position;

    public class_1282(class_243 position, class_6862... tags) {
        this.position = position;
        this.tags = Set.of(tags);
    }

    public boolean method_48789(class_6862 tag) {
        return tags.contains(tag);
    }

    public class_243 method_5510() {
        return position;
    }
}
