// Stand-in for Minecraft 1.20.1 DamageTypeTags (class_8103).
package net.minecraft;

public final class class_8103 {
    public static final class_6862 field_42249 = new class_6862("minecraft:is_explosion");

    private class_8103() {
    }
}
