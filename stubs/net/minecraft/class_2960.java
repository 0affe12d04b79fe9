// Stand-in for Minecraft 1.20.1 Identifier (class_2960): a namespaced id such as ragdoll:set_ragdoll_v2.
package net.minecraft;

/**
 * Nothing is checked here, whereas Minecraft's Identifier throws on an invalid namespace or path.
 */
public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
