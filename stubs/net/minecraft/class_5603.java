// Stand-in for Minecraft 1.20.1 ModelTransform (class_5603): a model part's pivot and angles.
package net.minecraft;

public record class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
}
