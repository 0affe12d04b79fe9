// Stand-in for Minecraft 1.20.1 GameOptions (class_315): the camera perspective and the use key.
package net.minecraft;

public class class_315 {
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.MOUSE, 1, "key.categories.gameplay");
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
