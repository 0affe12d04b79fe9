// Stand-in for Minecraft 1.20.1 BipedEntityModel (class_572): head, hat, body, arms and legs at their rest pivots.
package net.minecraft;

public class class_572<T extends class_1309> {
    public final class_630 field_3398 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3394 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3391 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3401 = new class_630(-5.0F, 2.0F, 0.0F);
    public final class_630 field_27433 = new class_630(5.0F, 2.0F, 0.0F);
    public final class_630 field_3392 = new class_630(-1.9F, 12.0F, 0.0F);
    public final class_630 field_3397 = new class_630(1.9F, 12.0F, 0.0F);
}
