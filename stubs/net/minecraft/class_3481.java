// Stand-in for Minecraft 1.20.1 BlockTags (class_3481).
package net.minecraft;

public final class class_3481 {
    public static final class_6862 field_15467 = new class_6862("minecraft:ice");

    private class_3481() {
    }
}
