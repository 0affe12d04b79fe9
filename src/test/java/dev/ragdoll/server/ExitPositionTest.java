/*
 * Calls the private static findSafeExitPosition by reflection, passing a player, a desired spot
 * and a fixed start spot at (20.5, 64, 20.5). A free desired spot must come back unchanged, and a
 * spot filled with stone must move to the expected offset. A spot inside a stone cube, or one with
 * a NaN coordinate, must give back the start spot.
 */
package dev.ragdoll.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Where a player stands up when its ragdoll ends: the first free spot near the ragdoll, else near the start. */
class ExitPositionTest {
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 world = server.getOverworld();
    private final class_3222 player = new class_3222(server, world, "Steve", UUID.randomUUID());
    private final class_243 activation = new class_243(20.5D, 64.0D, 20.5D);

    @Test
    void aFreeSpotAtTheRagdollIsTakenAsItIs() throws Exception {
        assertEquals(new class_243(0.5D, 64.0D, 0.5D), exit(new class_243(0.5D, 64.0D, 0.5D)));
    }

    @Test
    void aBlockedSpotMovesToTheFirstFreeOffsetInSearchOrder() throws Exception {
        // Stone fills blocks y 64 and 65 at column (0, 0), the player's two-block height, so the
        // expected answer lies 0.9 further along z.
        world.fill(new class_2338(0, 64, 0), new class_2338(0, 65, 0), class_2246.STONE.getDefaultState());
        assertEquals(new class_243(0.5D, 64.0D, 1.4D), exit(new class_243(0.5D, 64.0D, 0.5D)));
    }

    @Test
    void aBuriedOrNonFiniteRagdollFallsBackToWhereItStarted() throws Exception {
        // The stone cube spans 7 × 8 × 7 blocks around the desired spot, and the test expects no
        // free spot to be found within it.
        world.fill(new class_2338(-3, 99, -3), new class_2338(3, 106, 3), class_2246.STONE.getDefaultState());
        assertEquals(activation, exit(new class_243(0.5D, 100.0D, 0.5D)));
        assertEquals(activation, exit(new class_243(Double.NaN, 64.0D, 0.5D)));
    }

    private class_243 exit(class_243 desired) throws Exception {
        // getDeclaredMethod needs the exact parameter types, and invoke can take null as the
        // target because the method is static.
        Method search = RagdollService.class.getDeclaredMethod("findSafeExitPosition",
                class_3222.class, class_243.class, class_243.class);
        search.setAccessible(true);
        return (class_243) search.invoke(null, player, desired, activation);
    }
}
