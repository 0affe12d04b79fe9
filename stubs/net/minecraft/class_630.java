// Stand-in for Minecraft 1.20.1 ModelPart (class_630): a part's pivot (model units) and angles (radians).
package net.minecraft;

/**
 * Holds just a pivot and angles; Minecraft's model part also holds cuboids and child parts.
 */
public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;

    public class_630(float pivotX, float pivotY, float pivotZ) {
        method_32085(new class_5603(pivotX, pivotY, pivotZ, 0.0F, 0.0F, 0.0F));
    }

    public class_5603 method_32084() {
        return new class_5603(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674);
    }

    public void method_32085(class_5603 transform) {
        field_3657 = transform.pivotX();
        field_3656 = transform.pivotY();
        field_3655 = transform.pivotZ();
        field_3654 = transform.pitch();
        field_3675 = transform.yaw();
        field_3674 = transform.roll();
    }
}
