// Stand-in for Minecraft 1.20.1 ClientWorld (class_638): the client's level, with its own copies of the
// entities and the blocks of the server's level.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_1937 serverWorld) {
        super(true, serverWorld);
    }
}
