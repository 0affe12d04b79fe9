// Stand-in for Minecraft 1.20.1 KeyboardInput (class_743): movement input from the keyboard.
package net.minecraft;

public class class_743 extends class_744 {
}
