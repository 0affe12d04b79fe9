/*
 * Builds one ragdoll in a new physics world for a player placed at (0.5, 64, 0.5). It then checks
 * the body and joint counts, that the given velocity comes back unchanged per tick, the starting
 * height of the centre, and that closing the ragdoll removes every body from the world.
 */
package dev.ragdoll.physics.jolt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.stephengold.joltjni.Constraints;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class JoltRagdollTest {
    @Test
    void aRagdollIsSixBodiesJoinedByFiveJointsMovingWithThePlayer() {
        MinecraftServer server = new MinecraftServer();
        class_3222 player = new class_3222(server, server.getOverworld(), "Steve", UUID.randomUUID());
        player.method_5859(0.5D, 64.0D, 0.5D);
        try (JoltLevelWorld world = new JoltLevelWorld()) {
            JoltRagdoll ragdoll = new JoltRagdoll(world, player, new class_243(0.5D, 0.0D, -0.25D), 7L);
            assertEquals(6, world.physicsSystem().getNumBodies());
            // The constraint list is released by try-with-resources before the next check.
            try (Constraints constraints = world.physicsSystem().getConstraints()) {
                assertEquals(5, constraints.size());
            }
            assertEquals(0.5D, ragdoll.velocityPerTick().method_10216(), 1.0E-6D);
            assertEquals(-0.25D, ragdoll.velocityPerTick().method_10215(), 1.0E-6D);
            // The centre is expected 1.1 above the player's feet at y 64.
            assertEquals(65.1D, ragdoll.center().method_10214(), 1.0E-4D);
            ragdoll.close();
            assertEquals(0, world.physicsSystem().getNumBodies());
        }
    }
}
