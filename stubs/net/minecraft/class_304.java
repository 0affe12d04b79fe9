// Stand-in for Minecraft 1.20.1 KeyBinding (class_304): a key that is held or not, and counts its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final class_3675.class_307 type;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.type = type;
        this.code = code;
        ALL.add(this);
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** The stand-in host's own: the key goes down (one more press) or up. */
    public void setPressed(boolean pressed) {
        if (pressed && !this.pressed) {
            timesPressed++;
        }
        this.pressed = pressed;
    }

    /** The stand-in host's own: a key of the keyboard goes down or up, for every binding on it. */
    public static void setKeyPressed(int keyCode, boolean pressed) {
        // Every binding on the key changes here, whereas Minecraft keeps one binding per key.
        for (class_304 binding : ALL) {
            if (binding.type == class_3675.class_307.field_1668 && binding.code == keyCode) {
                binding.setPressed(pressed);
            }
        }
    }
}
