// Stand-in for Minecraft 1.20.1 EntityHitResult (class_3966): the crosshair points at an entity.
package net.minecraft;

public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity, class_243 position) {
        super(class_240.field_1331, position);
        this.entity = entity;
    }

    public class_1297 method_17782() {
        return entity;
    }
}
