// Stand-in for Minecraft 1.20.1 PlayerEntityModel (class_591): the biped model with its outer layers.
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3483 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3486 = new class_630(-5.0F, 2.0F, 0.0F);
    public final class_630 field_3484 = new class_630(5.0F, 2.0F, 0.0F);
    public final class_630 field_3479 = new class_630(-1.9F, 12.0F, 0.0F);
    public final class_630 field_3482 = new class_630(1.9F, 12.0F, 0.0F);
}
