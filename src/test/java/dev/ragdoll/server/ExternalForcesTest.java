/*
 * Covers forces from outside that reach a ragdoll: blast damage that starts one for a set time,
 * hits, pushes and setters passed to captureTargetMovement and captureAdditiveMovement, a pull by
 * a hook, and entities moving into the body. The ragdoll's velocity is read from RagdollService's
 * private state by reflection and compared within 1e-4. Each test opens its own TestHost and
 * closes it with try-with-resources, so no ragdoll carries over between tests.
 */
package dev.ragdoll.server;

import static dev.ragdoll.physics.RagdollCollisionState.isActive;
import static dev.ragdoll.server.RagdollService.captureAdditiveMovement;
import static dev.ragdoll.server.RagdollService.captureTargetMovement;
import static org.junit.jupiter.api.Assertions.*;

import dev.ragdoll.TestHost;
import dev.ragdoll.physics.jolt.JoltRagdoll;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1536;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_8103;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ExternalForcesTest {
    @Test
    void anExplosionRagdollsAPlayerForItsDuration() {
        try (TestHost host = new TestHost()) {
            class_3222 p = host.joinLocal("Steve");
            // The blast comes from the negative x side of the player, so the expected launch
            // points along +x.
            explode(p, v(-1.5, 64, 0.5));
            push(p, v(0.8, 0.4, 0));
            // The test expects (0.95, 0.45, 0) after the (0.8, 0.4, 0) push made in the blast's
            // own tick.
            near(p, v(0.95, 0.45, 0));
            // After 119 ticks, the server, the client copy and method_5740 must all still report
            // the ragdoll; the next tick must end it on the server.
            host.tick(119);
            assertTrue(isActive(p) && isActive(host.client.field_1724) && p.method_5740());
            host.tick(1);
            assertFalse(isActive(p) || p.method_5740());
            // On ending, the player must stand in a box with no collisions and past x 1, where the
            // body was thrown, not where it started.
            assertTrue(host.world.method_8587(p, p.method_5829()) && p.method_19538().method_10216() > 1);
            host.tick(1);
            // The client copy ends one tick later than the server.
            assertFalse(isActive(host.client.field_1724));
        }
    }

    @Test
    void explosionsWithoutAPositionOnARagdollOrOnOthers() {
        try (TestHost host = new TestHost()) {
            class_3222 p = host.joinRemote("Steve");
            // A blast with no position still starts a ragdoll, with the expected launch (0, 0.45,
            // -0.95).
            explode(p, null);
            near(p, v(0, 0.45, -0.95));
            // A second blast on a ragdoll that is already active gives the expected (0, 0.9, 0).
            explode(p, v(0.5, 64, -0.5));
            near(p, v(0, 0.9, 0));
            class_3222 spectator = host.joinRemote("Spectator"), rider = host.joinRemote("Rider"), dead = host.joinRemote("Dead");
            spectator.setSpectator(true);
            rider.startRiding(spectator);
            dead.damage(new class_1282(null), 20);
            for (class_3222 other : List.of(spectator, rider, dead)) {
                // A blast is fed straight through the ALLOW_DAMAGE event to a spectator, a player
                // riding and a player killed by 20 damage, and none of them may ragdoll.
                ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(other, new class_1282(null, class_8103.field_42249), 4);
                assertFalse(isActive(other));
            }
        }
    }

    @Test
    void hitsPushesAndPullsMoveARagdoll() {
        try (TestHost host = new TestHost()) {
            class_3222 p = ragdolled(host);
            class_243 before = velocity(p);
            p.damage(new class_1282(null), 1);
            captureTargetMovement(p, v(0.4, 0.3, 0));
            // A hit followed by a set to (0.4, 0.3, 0) must add 1.35 times that vector to the
            // current velocity: 0.4 × 1.35 = 0.54 and 0.3 × 1.35 = 0.405.
            near(p, before.method_1031(0.54, 0.405, 0));
            captureTargetMovement(p, v(0, 0.2, 0.1));
            captureTargetMovement(p, v(0.03, 0, 0));
            captureAdditiveMovement(p, v(0, 0, 0.04));
            // The set to (0, 0.2, 0.1) takes effect, and the later set of (0.03, 0, 0) and add of
            // (0, 0, 0.04) must leave it unchanged.
            near(p, v(0, 0.2, 0.1));
            push(p, v(0.3, 0, 0));
            near(p, v(0.3, 0.2, 0.1));

            class_3222 owner = host.joinRemote("Alex");
            class_1536 hook = new class_1536(host.world, owner);
            owner.method_5859(-4.5, 64, 0.5);
            hook.method_5859(0.5, 64, 0.5);
            // The owner stands 5 blocks toward −x of the hook, so the pull is (−5, 0, 0) × 0.1 =
            // (−0.5, 0, 0).
            class_243 pull = owner.method_19538().method_1020(hook.method_19538()).method_1021(0.1);
            captureAdditiveMovement(p, pull);
            captureTargetMovement(p, p.method_18798().method_1019(pull));
            hook.method_6954(p);
            // The pull is announced through the add, the set and the hook's own call, yet x must
            // go from 0.3 to 0.3 − 0.5 = −0.2, so it counts once.
            near(p, v(-0.2, 0.2, 0.1));
        }
    }

    @Test
    void knockbackIgnoredSettersAndSuppressedPushesLastOneTick() {
        try (TestHost host = new TestHost()) {
            class_3222 p = ragdolled(host);
            p.damage(new class_1282(null), 1);
            captureAdditiveMovement(p, v(0.1, 0, 0));
            explode(p, v(0.5, 200, 0.5));
            // A hit, an add and a blast far overhead all come in one tick; after that tick, a push
            // must add in full and a set must take effect.
            host.tick(1);
            class_243 before = velocity(p);
            push(p, v(0.2, 0, 0));
            near(p, before.method_1031(0.2, 0, 0));
            captureTargetMovement(p, v(0, 0, 0.1));
            near(p, v(0, 0, 0.1));

            explode(p, p.method_19538().method_1031(0, 9, 0));
            captureAdditiveMovement(p, v(0.1, 0, 0));
            captureAdditiveMovement(p, v(0.1, 0, 0));
            captureTargetMovement(p, v(0, 0, 0.5));
            captureTargetMovement(p, v(0, 0, 0.5));
            // The expected z is 0.1, the value from before this blast's tick, not the 0.5 set
            // twice during it.
            near(p, v(0.3, -0.5, 0.1));
        }
    }

    @Test
    void anEntityMovingIntoARagdollPushesItAndIsPushedBack() {
        try (TestHost host = new TestHost()) {
            class_3222 alex = host.joinLocal("Alex");
            alex.method_5859(5, 64, 5);
            class_3222 p = host.joinRemote("Steve");
            TestHost.ragdoll(p);
            // Three ticks let the ragdoll start before its centre is read.
            host.tick(3);
            class_243 c = p.method_5829().method_1005();
            double x = c.method_10216(), y = c.method_10214(), z = c.method_10215();
            class_1309 mob = new class_1309(host.world, UUID.randomUUID());
            host.world.addEntity(mob);
            class_3222 spectator = host.joinRemote("Spectator");
            spectator.setSpectator(true);
            mob.method_5859(x + 0.5, y, z);
            spectator.method_5859(x - 0.5, y, z);
            alex.method_5859(x, y, z + 0.5);
            mob.method_18799(v(-0.3, 0, 0));
            spectator.method_18799(v(0.3, 0, 0));
            alex.method_18799(v(0, 0, -0.3));
            // The mob comes in from +x, the spectator from −x and the local player from +z, each
            // moving toward the centre at 0.3.
            host.tick(1);
            // The local player must be slowed, and its client copy must carry the same velocity as
            // the server entity.
            assertTrue(alex.method_18798().method_10215() > -0.29);
            assertEquals(alex.method_18798(), host.client.field_1724.method_18798());
            class_243 ragdoll = velocity(p);
            assertTrue(ragdoll.method_10216() < -0.2);
            // The mob must get back 35 % of the ragdoll's x speed: with the ragdoll at −0.25, the
            // mob's −0.3 becomes −0.3 + 0.0875 = −0.2125.
            assertEquals(-0.35 * ragdoll.method_10216(), mob.method_18798().method_10216() + 0.3, 0.01);
            // The spectator passes through with its velocity untouched.
            assertEquals(v(0.3, 0, 0), spectator.method_18798());
        }
    }

    /**
     * Starts the local player's ragdoll through the client key R rather than TestHost.ragdoll,
     * then runs three ticks so it is active.
     */
    private static class_3222 ragdolled(TestHost host) {
        class_3222 p = host.joinLocal("Steve");
        host.client.pressKey(GLFW.GLFW_KEY_R);
        host.tick(3);
        return p;
    }

    private static class_243 v(double x, double y, double z) {
        return new class_243(x, y, z);
    }

    /**
     * A position of null gives a blast with no position; the class_8103.field_42249 tag is passed
     * as it stands.
     */
    private static void explode(class_3222 p, class_243 at) {
        p.damage(new class_1282(at, class_8103.field_42249), 4);
    }

    /** An addVelocity call: its handler, then the setter it runs. */
    private static void push(class_3222 p, class_243 delta) {
        captureAdditiveMovement(p, delta);
        captureTargetMovement(p, p.method_18798().method_1019(delta));
        // Across these three calls, the tests expect the delta to count once.
        p.method_45319(delta);
    }

    private static class_243 velocity(class_3222 p) {
        try {
            // Looks up RagdollService.INSTANCE.activeRagdolls by the player's method_5667 and then
            // reads the entry's private ragdoll field; with no entry, active.getClass() throws
            // NullPointerException.
            Object active = ((Map<?, ?>) field(RagdollService.class, "activeRagdolls").get(field(RagdollService.class, "INSTANCE").get(null))).get(p.method_5667());
            return ((JoltRagdoll) field(active.getClass(), "ragdoll").get(active)).velocityPerTick();
        } catch (ReflectiveOperationException e) {
            // Wrapping reflection failures in AssertionError lets the helpers be called without a
            // throws clause.
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void near(class_3222 p, class_243 expected) {
        // The distance must be below 1e-4; the message is built eagerly, so velocity is read a
        // second time on every call.
        assertTrue(expected.method_1022(velocity(p)) < 1.0E-4, expected + " != " + velocity(p));
    }
}
