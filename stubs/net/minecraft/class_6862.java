// Stand-in for Minecraft 1.20.1 TagKey (class_6862): the name of a tag of blocks, fluids or damage types.
package net.minecraft;

public record class_6862(String id) {
}
