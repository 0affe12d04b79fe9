// Stand-in for Minecraft 1.20.1 PlayerEntityRenderer (class_1007): only a mixin target here.
package net.minecraft;

public class class_1007 {
}
