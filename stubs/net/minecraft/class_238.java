// Stand-in for Minecraft 1.20.1 Box (class_238): an axis-aligned box.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) * 0.5D, (field_1322 + field_1325) * 0.5D,
                (field_1321 + field_1324) * 0.5D);
    }

    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value,
                field_1320 + value, field_1325 + value, field_1324 + value);
    }

    public double method_17939() {
        return field_1320 - field_1323;
    }

    public double method_17940() {
        return field_1325 - field_1322;
    }

    public double method_17941() {
        return field_1324 - field_1321;
    }

    public boolean method_994(class_238 other) {
        return field_1323 < other.field_1320 && field_1320 > other.field_1323
                && field_1322 < other.field_1325 && field_1325 > other.field_1322
                && field_1321 < other.field_1324 && field_1324 > other.field_1321;
    }

    /** The stand-in host's own: the distance along a ray to this box, or -1 when it is missed. */
    public double rayDistance(class_243 origin, class_243 direction) {
        // With near starting at 0, a ray from inside the box gives 0 and a box wholly behind the
        // origin gives -1. The ray has no far limit, unlike Minecraft's Box.raycast, which only
        // finds hits between its two given points.
        double near = 0.0D;
        double far = Double.POSITIVE_INFINITY;
        double[] from = {origin.method_10216(), origin.method_10214(), origin.method_10215()};
        double[] step = {direction.method_10216(), direction.method_10214(), direction.method_10215()};
        double[] min = {field_1323, field_1322, field_1321};
        double[] max = {field_1320, field_1325, field_1324};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < 1.0E-12D) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return -1.0D;
                }
                continue;
            }
            double first = (min[axis] - from[axis]) / step[axis];
            double second = (max[axis] - from[axis]) / step[axis];
            near = Math.max(near, Math.min(first, second));
            far = Math.min(far, Math.max(first, second));
        }
        return near <= far ? near : -1.0D;
    }
}
