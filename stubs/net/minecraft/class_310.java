// Stand-in for Minecraft 1.20.1 MinecraftClient (class_310): the host's part of a client. Each tick runs its
// task queue (where payload handlers put their work), finds what the crosshair points at, then runs
// END_CLIENT_TICK. It holds the world and player the server gave it, its options and its connection.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class class_310 {
    private static final double BLOCK_REACH = 4.5D;
    private static final double ENTITY_REACH = 3.0D;
    private static class_310 instance;

    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private class_634 networkHandler;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public float method_1488() {
        return 1.0F;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_634 getNetworkHandler() {
        return networkHandler;
    }

    public void connect(class_634 handler) {
        networkHandler = handler;
    }

    /** A key of the keyboard is pressed and let go. */
    public void pressKey(int keyCode) {
        class_304.setKeyPressed(keyCode, true);
        class_304.setKeyPressed(keyCode, false);
    }

    public void tick() {
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        if (field_1724 != null) {
            field_1724.tickPosition();
            field_1765 = findCrosshairTarget();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Leaves the server: DISCONNECT runs while the world is still there, then it is gone. */
    public void disconnect() {
        if (networkHandler != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        }
        networkHandler = null;
        field_1687 = null;
        field_1724 = null;
        field_1765 = null;
    }

    private class_239 findCrosshairTarget() {
        class_243 eye = field_1724.method_33571();
        class_243 look = field_1724.method_5720();
        class_243 blockHit = field_1687.raycastBlocks(eye, eye.method_1019(look.method_1021(BLOCK_REACH)));
        double reach = blockHit == null ? ENTITY_REACH : Math.min(ENTITY_REACH, eye.method_1022(blockHit));
        class_1297 closest = null;
        double closestDistance = reach;
        for (class_1297 entity : field_1687.entities()) {
            double distance = entity == field_1724 ? -1.0D : entity.method_5829().rayDistance(eye, look);
            if (distance >= 0.0D && distance <= closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }
        if (closest != null) {
            return new class_3966(closest, eye.method_1019(look.method_1021(closestDistance)));
        }
        return blockHit != null
                ? new class_239(class_239.class_240.field_1332, blockHit)
                : new class_239(class_239.class_240.field_1333, eye.method_1019(look.method_1021(BLOCK_REACH)));
    }
}
