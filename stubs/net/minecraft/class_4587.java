// Stand-in for Minecraft 1.20.1 MatrixStack (class_4587): the rotation applied to what is drawn next.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4587 {
    private final Quaternionf rotation = new Quaternionf();

    public void method_22907(Quaternionf quaternion) {
        rotation.mul(quaternion);
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
