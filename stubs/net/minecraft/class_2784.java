// Stand-in for Minecraft 1.20.1 WorldBorder (class_2784): a square border around the level's centre.
package net.minecraft;

public record class_2784(double size) {
    public boolean method_11966(class_238 box) {
        double half = size / 2.0D;
        return box.field_1320 > -half && box.field_1323 < half && box.field_1324 > -half && box.field_1321 < half;
    }
}
