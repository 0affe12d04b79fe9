// Stand-in for Minecraft 1.20.1 BlockPos (class_2338): a block's integer position.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds every position into a list up front, unlike Minecraft, whose BlockPos.iterate yields
 * lazily and reuses one mutable position.
 */
public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_243 position) {
        return method_49637(position.method_10216(), position.method_10214(), position.method_10215());
    }

    public static Iterable<class_2338> method_10097(class_2338 first, class_2338 second) {
        List<class_2338> positions = new ArrayList<>();
        for (int x = Math.min(first.method_10263(), second.method_10263()); x <= Math.max(first.method_10263(), second.method_10263()); x++) {
            for (int y = Math.min(first.method_10264(), second.method_10264()); y <= Math.max(first.method_10264(), second.method_10264()); y++) {
                for (int z = Math.min(first.method_10260(), second.method_10260()); z <= Math.max(first.method_10260(), second.method_10260()); z++) {
                    positions.add(new class_2338(x, y, z));
                }
            }
        }
        return positions;
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10062() {
        return this;
    }
}
