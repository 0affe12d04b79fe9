// Stand-in for Minecraft 1.20.1 ItemStack (class_1799): an item in a hand, or none.
package net.minecraft;

public record class_1799(String item) {
    public static final class_1799 EMPTY = new class_1799(null);

    public boolean method_7960() {
        return item == null;
    }
}
