// Stand-in for Minecraft 1.20.1 Vec3d (class_243): an immutable 3D vector.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0D, 0.0D, 0.0D);

    private final double x;
    private final double y;
    private final double z;

    public class_243(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_10216() {
        return x;
    }

    public double method_10214() {
        return y;
    }

    public double method_10215() {
        return z;
    }

    public class_243 method_1019(class_243 other) {
        return method_1031(other.x, other.y, other.z);
    }

    public class_243 method_1031(double dx, double dy, double dz) {
        return new class_243(x + dx, y + dy, z + dz);
    }

    public class_243 method_1020(class_243 other) {
        return method_1031(-other.x, -other.y, -other.z);
    }

    public class_243 method_1021(double factor) {
        return new class_243(x * factor, y * factor, z * factor);
    }

    public double method_1026(class_243 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public class_243 method_1036(class_243 other) {
        return new class_243(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public double method_1027() {
        return method_1026(this);
    }

    public double method_1033() {
        return Math.sqrt(method_1027());
    }

    public double method_1025(class_243 other) {
        return method_1020(other).method_1027();
    }

    public double method_1022(class_243 other) {
        return Math.sqrt(method_1025(other));
    }

    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-4D ? field_1353 : method_1021(1.0D / length);
    }

    /** Rotates about the Y axis by the angle in radians. */
    public class_243 method_1024(float angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new class_243(x * cos + z * sin, y, z * cos - x * sin);
    }

    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
    }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike Minecraft's
        // Vec3d, which compares with Double.compare.
        return other instanceof class_243 vector && vector.x == x && vector.y == y && vector.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        // Rounds each component to three decimals, unlike Minecraft's Vec3d, which prints the full
        // double values.
        return String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", x, y, z);
    }
}
