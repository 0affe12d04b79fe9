// Stand-in for Minecraft 1.20.1 PlayerEntity (class_1657): a player's size by pose, eyes, spectator mode
// and the messages shown to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_1657 extends class_1309 {
    private final List<class_2561> messages = new ArrayList<>();
    private boolean spectator;

    public class_1657(class_1937 world, UUID uuid) {
        super(world, uuid);
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        return switch (pose) {
            case STANDING -> new class_4048(0.6F, 1.8F);
            case CROUCHING -> new class_4048(0.6F, 1.5F);
            case SWIMMING -> new class_4048(0.6F, 0.6F);
            case SLEEPING -> new class_4048(0.2F, 0.2F);
        };
    }

    @Override
    protected double eyeHeight() {
        return method_17682() * 0.9D;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }

    /** The stand-in host's own: every message shown to this player so far. */
    public List<class_2561> messages() {
        return messages;
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }

    /** The stand-in host's own: spectator mode on or off. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
