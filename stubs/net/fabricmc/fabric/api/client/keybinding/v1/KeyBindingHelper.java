// Stand-in for Fabric API's KeyBindingHelper: a mod's key binding joins the game's key bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** Every key binding is already listened to from its creation in the stand-in; this hands it back. */
    public static class_304 registerKeyBinding(class_304 binding) {
        // Registering twice passes here; Fabric throws.
        return binding;
    }
}
