// Stand-in for Minecraft 1.20.1 Blocks (class_2246): the blocks the mod and the stand-in level use.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 AIR = new class_2248("air", false);
    public static final class_2248 STONE = new class_2248("stone", true);
    public static final class_2248 WATER = new class_2248("water", false);
    public static final class_2248 ICE = new class_2248("ice", true, class_3481.field_15467);
    public static final class_2248 field_10225 = new class_2248("packed_ice", true, class_3481.field_15467);
    public static final class_2248 field_10384 = new class_2248("blue_ice", true, class_3481.field_15467);

    private class_2246() {
    }

    /** A water block: level 8 is a source, 1 to 7 flowing water that falls off with distance. */
    public static class_2680 water(int level) {
        return new class_2680(WATER, new class_3610(true, level));
    }
}
