// Stand-in for Minecraft 1.20.1 EntityDimensions (class_4048): an entity's width and height.
package net.minecraft;

public record class_4048(float width, float height) {
    public class_238 method_30757(class_243 position) {
        double half = width / 2.0D;
        return new class_238(position.method_10216() - half, position.method_10214(), position.method_10215() - half,
                position.method_10216() + half, position.method_10214() + height, position.method_10215() + half);
    }
}
