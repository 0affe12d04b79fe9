// Stand-in for Minecraft 1.20.1 Screen (class_437): an open menu.
package net.minecraft;

public class class_437 {
}
