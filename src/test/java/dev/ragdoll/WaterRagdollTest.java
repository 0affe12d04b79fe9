/*
 * Builds a walled pit two blocks deep on the stone floor, ragdolls the player in it while it is
 * dry, and then fills it with flowing water. The air supply is checked in both states: it refills
 * in the dry pit and is not refilled under water. Once the pit is flooded, the body must rise to
 * the surface and drift toward +x.
 */
package dev.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WaterRagdollTest {
    @Test
    void aRagdollInAPoolThatFillsHoldsItsBreathComesUpAndDriftsWithTheFlow() {
        try (TestHost host = new TestHost()) {
            // Stone from −4 to 4 is then hollowed from −3 to 3, leaving a one-block wall around a
            // 7 × 7 pit over the floor at y 63.
            host.world.fill(new class_2338(-4, 64, -4), new class_2338(4, 65, 4), class_2246.STONE.getDefaultState());
            host.world.fill(new class_2338(-3, 64, -3), new class_2338(3, 65, 3), class_2246.AIR.getDefaultState());
            class_3222 player = host.joinLocal("Steve");
            player.method_5859(-1.5D, 64.0D, 0.5D);
            host.tick(1);
            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(60);
            class_243 bottom = player.method_5829().method_1005();
            assertTrue(bottom.method_10214() < 64.5D, "lies on the bottom: " + bottom);
            // The air was set to 0 and comes back as 300 after one tick, so it refills in full
            // while the head is in air.
            assertEquals(300, airAfterTick(host, player), "refilled above water");

            // two blocks deep, from a source at x=-3 down to level 2 at x=3: it flows toward +x
            for (int x = -3; x <= 3; x++) {
                // Water level 5 − x runs from 8 at x = −3 down to 2 at x = 3.
                host.world.fill(new class_2338(x, 64, -3), new class_2338(x, 65, 3), class_2246.water(5 - x));
            }
            assertEquals(0, airAfterTick(host, player), "not refilled with the head under water");
            host.tick(60);
            class_243 afloat = player.method_5829().method_1005();
            assertTrue(afloat.method_10214() > 64.9D && afloat.method_10214() < 66.0D, "floats at the surface: " + afloat);
            // The center must move at least 0.3 along +x from where it lay on the bottom.
            assertTrue(afloat.method_10216() > bottom.method_10216() + 0.3D, "drifts along the flow: " + afloat);
        }
    }

    private static int airAfterTick(TestHost host, class_3222 player) {
        // Air is zeroed before the tick, so the value read afterwards shows only what that one
        // tick restored.
        player.method_5855(0);
        host.tick(1);
        return player.getAir();
    }
}
