// Stand-in for Minecraft 1.20.1 HitResult (class_239): what the crosshair points at, and where.
package net.minecraft;

public class class_239 {
    private final class_240 type;
    private final class_243 position;

    public class_239(class_240 type, class_243 position) {
        this.type = type;
        this.position = position;
    }

    public class_240 method_17783() {
        return type;
    }

    public class_243 method_17784() {
        return position;
    }

    public enum class_240 {
        field_1333,
        field_1332,
        field_1331
    }
}
