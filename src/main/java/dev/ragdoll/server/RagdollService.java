/*
 * Runs player ragdolls on the server. Network receivers and Fabric events feed requests into one
 * shared instance, and activate builds a JoltRagdoll in a per-level JoltLevelWorld and records it
 * as an ActiveRagdoll. The end-of-tick handler then revalidates each ragdoll, applies grabs, steps
 * each level's world once, pins the player to the ragdoll centre and broadcasts snapshots. The
 * velocity hooks use per-ragdoll counters, reset every tick, to separate internal writes and
 * damage knockback from other velocity writes. Online players leaving a ragdoll go through
 * finishDeactivation, which restores their saved flags and pose, closes the body and clears the
 * collision flag.
 */
package dev.ragdoll.server;

import dev.ragdoll.RagdollMod;
import dev.ragdoll.config.RagdollServerConfig;
import dev.ragdoll.network.DragRagdollPayload;
import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;
import dev.ragdoll.network.SetRagdollPayload;
import dev.ragdoll.physics.RagdollCollisionState;
import dev.ragdoll.physics.RagdollDragMath;
import dev.ragdoll.physics.RagdollImpulseMath;
import dev.ragdoll.physics.RagdollInteractionMath;
import dev.ragdoll.physics.jolt.JoltLevelWorld;
import dev.ragdoll.physics.jolt.JoltRagdoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

/**
 * All state lives in one instance behind static entry points, and the private constructor keeps
 * INSTANCE the only one.
 */
public final class RagdollService {
    /// `-1` means "keep the ragdoll active until the player presses the key again".
    private static final long MANUAL_DURATION = -1L;

    /**
     * Every static hook (register, captureAdditiveMovement, captureTargetMovement, reloadConfig,
     * currentConfig) reaches the state through this instance.
     */
    private static final RagdollService INSTANCE = new RagdollService();

    /// Active ragdoll state keyed by player UUID rather than entity id.
    private final Map<UUID, ActiveRagdoll> activeRagdolls = new HashMap<>();
    /**
     * Grabs keyed by the dragger's UUID, so each dragger holds at most one grab; removeDragsFor
     * drops entries where the player is either the dragger or the target.
     */
    private final Map<UUID, ActiveDrag> activeDrags = new HashMap<>();
    /// One Jolt world per server level, so each ragdoll collides with the blocks of its own level.
    private final Map<class_3218, JoltLevelWorld> physicsWorlds = new HashMap<>();
    /**
     * Defaults until SERVER_STARTING loads the file; shutdown sets it back to defaults.
     */
    private RagdollServerConfig config = RagdollServerConfig.defaults();
    /**
     * Server ticks counted since the last shutdown, incremented first thing in each tick; expiry
     * and the grab timeout compare against it.
     */
    private long tick;

    private RagdollService() {
    }

    /**
     * Must run once at startup; every handler it installs acts on INSTANCE.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(
                DragRagdollPayload.ID,
                (server, player, handler, buffer, responseSender) -> {
                    // Decoded before the hand-off, so the queued task captures only the payload;
                    // execute runs handleDrag on the server thread, where the tick handler also
                    // touches the maps.
                    DragRagdollPayload payload = DragRagdollPayload.read(buffer);
                    server.execute(() -> INSTANCE.handleDrag(player, payload));
                }
        );

        /// The momentum in the payload is only used when activating; deactivation ignores it.
        ServerPlayNetworking.registerGlobalReceiver(
                SetRagdollPayload.ID,
                (server, player, handler, buffer, responseSender) -> {
                    SetRagdollPayload payload = SetRagdollPayload.read(buffer);
                    server.execute(() -> {
                        if (payload.active()) {
                            // A second activation request while already ragdolled is ignored
                            // rather than restarting the ragdoll, and all four canActivate checks
                            // must pass.
                            if (INSTANCE.activeRagdolls.containsKey(player.method_5667()) || !canActivate(player)) {
                                return;
                            }
                            /// The server uses the stronger of the reported momentum and the
                            /// server-side velocity, both clamped.
                            INSTANCE.activate(
                                    server,
                                    player,
                                    INSTANCE.strongerMomentum(player.method_18798(), payload.momentum()),
                                    MANUAL_DURATION
                            );
                        } else {
                            // With no active ragdoll this still ends any grabs by or on the
                            // player, then returns.
                            INSTANCE.deactivate(player);
                        }
                    });
                }
        );

        /// Only positive damage is forwarded; the damage event itself is never cancelled.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Zero or negative damage never reaches onDamage.
            if (amount > 0.0F) {
                INSTANCE.onDamage(entity, source);
            }
            // Returning true lets the damage go ahead.
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) {
                /// End the ragdoll in place and tell clients about it.
                INSTANCE.deactivateStateOnly(player, true);
            }
        });

        /// Always clean up the Jolt body/constraint when a player disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                INSTANCE.deactivateStateOnly(handler.method_32311(), false)
        );
        // The tick handler runs at the end of every server tick and drives physics, expiry and
        // snapshots.
        ServerTickEvents.END_SERVER_TICK.register(INSTANCE::tick);
        EntityTrackingEvents.START_TRACKING.register(INSTANCE::onStartTracking);
        // The file is read again on each server start, so changes made between runs apply without
        // a reload command.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> INSTANCE.loadConfig());
        // Releases all physics objects and resets the counters so a later server start begins
        // empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> INSTANCE.shutdown());
    }

    /**
     * Replaces the config object only; worlds already built keep their old settings, which is why
     * reloadConfigNow closes them first.
     */
    private void loadConfig() {
        config = RagdollServerConfig.load(FabricLoader.getInstance().getConfigDir());
        RagdollMod.LOGGER.info(
                "Loaded server physics config: gravity={}, grab spring={}",
                config.core().gravity(),
                config.grab().springStrength()
        );
    }

    /**
     * Returns the defaults before the first server start and after shutdown.
     */
    public static RagdollServerConfig currentConfig() {
        return INSTANCE.config;
    }

    /// Reloads the config file. Active ragdolls are ended in place and all physics worlds are
    /// rebuilt with the new settings.
    public static void reloadConfig(MinecraftServer server) {
        INSTANCE.reloadConfigNow(server);
    }

    private void reloadConfigNow(MinecraftServer server) {
        // End every ragdoll before the physics worlds are closed.
        for (UUID playerId : List.copyOf(activeRagdolls.keySet())) {
            // Null when the player is not online; that case is handled without touching a player
            // entity.
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                deactivateStateOnly(player, true);
            } else {
                /// The player is gone; release the ragdoll directly.
                ActiveRagdoll removed = activeRagdolls.remove(playerId);
                if (removed != null) {
                    removed.ragdoll().close();
                    RagdollCollisionState.setServerActive(playerId, false);
                }
            }
        }
        // Every target has just been removed, so no grab can remain valid.
        activeDrags.clear();
        /// The per-level Jolt worlds were built from the old config; they are recreated on demand.
        for (JoltLevelWorld world : physicsWorlds.values()) {
            world.close();
        }
        physicsWorlds.clear();
        // Loaded after the worlds are gone, so the next activate builds a world from the new
        // values through computeIfAbsent.
        loadConfig();
    }

    /**
     * Validates a grab request step by step; any failed check removes the dragger's current grab,
     * so a rejected packet also ends an earlier one. A repeat for the same target only refreshes
     * the timestamp, while a new target is bound to its closest part with a clamped hold distance.
     */
    private void handleDrag(class_3222 dragger, DragRagdollPayload payload) {
        RagdollServerConfig.Grab grabConfig = config.grab();
        UUID draggerId = dragger.method_5667();

        if (!payload.active()) {
            activeDrags.remove(draggerId);
            return;
        }
        // The dragger must pass the two held-item checks and the method_7325 check, and a
        // ragdolled player cannot drag anyone.
        if (
                !dragger.method_6047().method_7960()
                        || !dragger.method_6079().method_7960()
                        || dragger.method_7325()
                        || activeRagdolls.containsKey(draggerId)
        ) {
            activeDrags.remove(draggerId);
            return;
        }

        // The entity id is looked up in the dragger's own level, so a target in another level is
        // not found and the grab ends.
        class_1297 entity = dragger.method_37908().method_8469(payload.entityId());
        // Only other players can be grabbed, never the dragger.
        if (!(entity instanceof class_3222 target) || target == dragger) {
            activeDrags.remove(draggerId);
            return;
        }

        ActiveRagdoll targetRagdoll = activeRagdolls.get(target.method_5667());
        class_243 grabPosition = payload.grabPosition();
        class_243 eyePosition = dragger.method_33571();
        /// Reject grabs on players that are not ragdolled, non-finite grab points and targets out of sight.
        if (
                targetRagdoll == null
                        || !isFinite(grabPosition)
                        || !dragger.method_6057(target)
        ) {
            activeDrags.remove(draggerId);
            return;
        }

        ActiveDrag current = activeDrags.get(draggerId);
        // Later packets for the same target keep the part index and hold distance from the first
        // one; only lastUpdatedTick changes, which keeps the grab inside updateTimeoutTicks.
        if (current != null && current.targetId().equals(target.method_5667())) {
            activeDrags.put(draggerId, current.withLastUpdatedTick(tick));
            return;
        }

        // Squared distances are compared with squared limits to avoid square roots: with
        // startDistance 4 the limit is 16, so a grab point 5 blocks from the eye (25) is rejected.
        // The second test keeps the grab point within maximumPointOffset of the ragdoll centre.
        if (
                eyePosition.method_1025(grabPosition) > square(grabConfig.startDistance())
                        || targetRagdoll.ragdoll().center().method_1025(grabPosition)
                        > square(grabConfig.maximumPointOffset())
        ) {
            activeDrags.remove(draggerId);
            return;
        }

        // The grab snaps to the nearest part, and that part must also lie within startDistance of
        // the eye.
        int partIndex = targetRagdoll.ragdoll().closestPart(grabPosition);
        class_243 partPosition = targetRagdoll.ragdoll().partPosition(partIndex);
        if (eyePosition.method_1025(partPosition) > square(grabConfig.startDistance())) {
            activeDrags.remove(draggerId);
            return;
        }

        // Hold distance is the real eye-to-grab distance clamped to the configured range: with a
        // minimum of 1 and a maximum of 4, a grab made 0.6 away holds at 1 and one made 6 away at
        // 4.
        double holdDistance = class_3532.method_15350(
                eyePosition.method_1022(grabPosition),
                grabConfig.minimumHoldDistance(),
                grabConfig.maximumHoldDistance()
        );
        // The timeout starts from the current tick.
        activeDrags.put(draggerId, new ActiveDrag(
                target.method_5667(),
                partIndex,
                holdDistance,
                tick
        ));
    }

    /**
     * Hook for additive velocity changes on any entity; only players with an active ragdoll are
     * affected.
     */
    public static void captureAdditiveMovement(class_1297 entity, class_243 velocityDelta) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        ActiveRagdoll active = INSTANCE.activeRagdolls.get(player.method_5667());
        if (active == null) {
            return;
        }

        /// Every additive write marks the following setter call as internal, even when the push
        /// itself is suppressed or too small.
        active.ignoreNextExternalSetter();
        // This runs after the setter mark, so a suppressed push still causes the following setter
        // to be skipped.
        if (active.consumeSuppressedExternalPush()) {
            return;
        }

        RagdollServerConfig.ExternalForces forces = INSTANCE.config.externalForces();
        // A multiplier of 1 applies no amplification; the squared minimum is the threshold and
        // maxImpulse the cap, and a zero result adds nothing.
        class_243 impulse = RagdollImpulseMath.externalKnockback(
                velocityDelta,
                1.0D,
                square(forces.minimumMovement()),
                forces.maxImpulse()
        );
        if (impulse.method_1027() > 0.0D) {
            active.ragdoll().addImpulse(impulse);
        }
    }

    /**
     * Hook for direct velocity writes; a write that follows an additive change in the same tick is
     * skipped through the counter consumed here.
     */
    public static void captureTargetMovement(class_1297 entity, class_243 targetVelocity) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        ActiveRagdoll active = INSTANCE.activeRagdolls.get(player.method_5667());
        if (active == null || active.consumeIgnoredExternalSetter()) {
            return;
        }

        RagdollServerConfig.ExternalForces forces = INSTANCE.config.externalForces();
        class_243 bounded = RagdollImpulseMath.externalKnockback(
                targetVelocity,
                1.0D,
                square(forces.minimumMovement()),
                forces.maxImpulse()
        );
        // Writes bounded to zero return before the damage flag is read, so a pending knockback
        // stays queued until another write or the end-of-tick reset.
        if (bounded.method_1027() <= 0.0D) {
            return;
        }

        // Damage knockback is scaled from the raw targetVelocity with knockbackMultiplier and
        // added, not set.
        if (active.consumeDamageKnockback()) {
            /// Preserve vanilla's directional calculation, then add it to the current ragdoll motion.
            class_243 amplified = RagdollImpulseMath.externalKnockback(
                    targetVelocity,
                    forces.knockbackMultiplier(),
                    square(forces.minimumMovement()),
                    forces.maxImpulse()
            );
            active.ragdoll().addImpulse(amplified);
        } else {
            /// Any other velocity write replaces the ragdoll's current velocity.
            active.ragdoll().setVelocityPerTick(bounded);
        }
    }

    /**
     * Damage carrying the tag tested here goes to onExplosionDamage whether or not the player is
     * ragdolled; any other damage only matters to a player who already is.
     */
    private void onDamage(class_1309 entity, class_1282 source) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        if (source.method_48789(class_8103.field_42249)) {
            onExplosionDamage(player, source);
            return;
        }

        ActiveRagdoll active = activeRagdolls.get(player.method_5667());
        if (active != null) {
            /// Vanilla applies the knockback velocity right after the damage event; treat the next
            /// velocity write as damage knockback.
            active.queueDamageKnockback();
        }
    }

    /**
     * Explosions can start a ragdoll as well as push an existing one, subject to canActivate.
     */
    private void onExplosionDamage(class_3222 player, class_1282 source) {
        if (!canActivate(player)) {
            return;
        }

        class_243 sourcePosition = source.method_5510();
        // Without a source position, the vector from method_5720 is negated and used as the push
        // direction.
        class_243 away = sourcePosition == null
                ? player.method_5720().method_1021(-1.0D)
                : player.method_19538().method_1020(sourcePosition);
        // A direction shorter than 0.001 blocks, as when standing on the source, cannot be
        // normalised, so the push goes straight up.
        if (away.method_1027() < 1.0E-6D) {
            away = new class_243(0.0D, 1.0D, 0.0D);
        }

        RagdollServerConfig.ExternalForces forces = config.externalForces();
        // The impulse is the current velocity plus the unit away direction times
        // explosionHorizontalImpulse plus explosionUpwardImpulse on y, then clamped; with the
        // source level with the player and at rest, horizontal 1.2 and upward 0.5 give (1.2, 0.5,
        // 0) before clamping.
        class_243 impulse = clampImpulse(player.method_18798()
                .method_1019(away.method_1029().method_1021(forces.explosionHorizontalImpulse()))
                .method_1031(0.0D, forces.explosionUpwardImpulse(), 0.0D));
        ActiveRagdoll active = activeRagdolls.get(player.method_5667());
        if (active == null) {
            // A new ragdoll lasts explosionDurationTicks.
            activate(
                    player.method_37908().method_8503(),
                    player,
                    impulse,
                    forces.explosionDurationTicks()
            );
        } else {
            /// The explosion impulse is applied here, so the explosion's own push is skipped.
            active.suppressNextExternalPush();
            active.ragdoll().addImpulse(impulse);
        }
    }

    /**
     * Creates or replaces the player's ragdoll; on replacement the saved gravity, physics and pose
     * come from the old entry, because the player's own values have already been changed by
     * preparePlayer.
     */
    private void activate(
            MinecraftServer server,
            class_3222 player,
            class_243 impulse,
            long durationTicks
    ) {
        ActiveRagdoll previous = activeRagdolls.remove(player.method_5667());
        boolean noGravityBefore = previous == null ? player.method_5740() : previous.noGravityBefore();
        boolean noPhysicsBefore = previous == null ? player.field_5960 : previous.noPhysicsBefore();
        class_4050 poseBefore = previous == null ? player.method_18376() : previous.poseBefore();
        if (previous != null) {
            previous.ragdoll().close();
        }

        class_3218 level = (class_3218) player.method_37908();
        // Worlds are created lazily with the config current at creation time.
        JoltLevelWorld physicsWorld = physicsWorlds.computeIfAbsent(level, ignored -> new JoltLevelWorld(config));
        // The seed mixes both UUID halves with a server value and is sent to clients in the state
        // payload.
        long seed = player.method_5667().getMostSignificantBits()
                ^ player.method_5667().getLeastSignificantBits()
                ^ server.method_3780();
        // A negative duration is stored as -1 and never expires; starting at tick 100 with 60
        // ticks gives 160, and isExpired is true from tick 160.
        long expiresAt = durationTicks < 0L ? -1L : tick + durationTicks;
        // Clamped again here because activate is reached with impulses from different paths.
        JoltRagdoll ragdoll = new JoltRagdoll(physicsWorld, player, clampImpulse(impulse), seed);
        ActiveRagdoll active = new ActiveRagdoll(
                player.method_5628(),
                level,
                ragdoll,
                seed,
                expiresAt,
                noGravityBefore,
                noPhysicsBefore,
                poseBefore,
                player.method_19538()
        );
        // An equal duration is the only marker this method has that an explosion started it.
        if (durationTicks == config.externalForces().explosionDurationTicks()) {
            /// The explosion that started this ragdoll must not push it a second time.
            active.suppressNextExternalPush();
        }
        // Stored before the player is prepared and before any broadcast, so hooks fired from then
        // on see the active ragdoll.
        activeRagdolls.put(player.method_5667(), active);

        // The collision flag is what applyNearbyInteractions filters on.
        RagdollCollisionState.setServerActive(player.method_5667(), true);
        preparePlayer(player, poseBefore);

        // State goes out before the first snapshot so clients learn of the ragdoll before
        // receiving its pose.
        broadcastState(player, active.toStatePayload(true));
        broadcastSnapshot(player, active.currentSnapshot(ragdoll.center()));
    }

    /**
     * The player-requested exit: the player is moved to a free spot near the ragdoll and keeps its
     * velocity.
     */
    private void deactivate(class_3222 player) {
        removeDragsFor(player.method_5667());
        ActiveRagdoll removed = activeRagdolls.remove(player.method_5667());
        if (removed == null) {
            return;
        }
        finishDeactivation(player, removed, true);
        // Sent after the player is restored, carrying the stored entity id and seed with the
        // inactive flag.
        broadcastState(player, removed.toStatePayload(false));
    }

    /**
     * Used on death, disconnect and reload; the player is restored but not relocated.
     */
    private void deactivateStateOnly(class_3222 player, boolean notifyClient) {
        removeDragsFor(player.method_5667());
        ActiveRagdoll removed = activeRagdolls.remove(player.method_5667());
        if (removed == null) {
            return;
        }
        finishDeactivation(player, removed, false);
        if (notifyClient) {
            /// Disconnect passes false because the player can no longer receive packets.
            broadcastState(player, removed.toStatePayload(false));
        }
    }

    /**
     * Runs in stages: revalidate and prepare each ragdoll, apply grabs, step each level's world
     * once, copy results back to players, then close idle worlds.
     */
    private void tick(MinecraftServer server) {
        tick++;
        Map<class_3218, List<ActiveRagdoll>> byLevel = new HashMap<>();

        Iterator<Map.Entry<UUID, ActiveRagdoll>> iterator = activeRagdolls.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveRagdoll> entry = iterator.next();
            ActiveRagdoll active = entry.getValue();
            // The player is looked up by UUID each tick, so a missing entry means the player is no
            // longer online.
            class_3222 player = server.method_3760().method_14602(entry.getKey());

            /// The player left or was replaced by a new entity; drop the ragdoll without touching the player.
            if (player == null || player.method_5628() != active.entityId()) {
                removeDragsFor(entry.getKey());
                active.ragdoll().close();
                RagdollCollisionState.setServerActive(entry.getKey(), false);
                iterator.remove();
                continue;
            }

            // Leaving the level or expiring ends the ragdoll; relocation only happens when still
            // in the same level, since the ragdoll's positions belong to its own level.
            if (player.method_37908() != active.level() || active.isExpired(tick)) {
                removeDragsFor(entry.getKey());
                boolean sameLevel = player.method_37908() == active.level();
                // Removed through the iterator before restoring, so the player is no longer in the
                // map when the deactivation runs.
                iterator.remove();
                finishDeactivation(player, active, sameLevel);
                broadcastState(player, active.toStatePayload(false));
                continue;
            }

            /// Pending external velocity bookkeeping only lasts for one tick.
            active.finishExternalTick();
            // Reapplied every tick with the saved pose.
            preparePlayer(player, active.poseBefore());
            // Grouping lets each level's world step once with all of its ragdolls.
            byLevel.computeIfAbsent(active.level(), ignored -> new ArrayList<>()).add(active);
        }

        /// Grabs are applied before the physics step.
        applyActiveDrags(server);

        // Each world here was created by activate for the same level key.
        for (Map.Entry<class_3218, List<ActiveRagdoll>> entry : byLevel.entrySet()) {
            JoltLevelWorld physicsWorld = physicsWorlds.get(entry.getKey());
            physicsWorld.step(
                    entry.getKey(),
                    entry.getValue().stream().map(ActiveRagdoll::ragdoll).toList()
            );
        }

        // Second pass after stepping, so positions and snapshots use the new physics state.
        for (Map.Entry<UUID, ActiveRagdoll> entry : activeRagdolls.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                continue;
            }

            ActiveRagdoll active = entry.getValue();
            class_243 center = active.ragdoll().center();
            /// Keep the player's bounding box centred on the ragdoll.
            player.method_5814(
                    center.method_10216(),
                    center.method_10214() - player.method_17682() * 0.5D,
                    center.method_10215()
            );

            /// Refill air unless the ragdoll's head is underwater.
            if (!active.ragdoll().isHeadSubmerged(active.level())) {
                player.method_5855(player.method_5748());
            }
            // Cleared again after preparePlayer because grabs and stepping ran in between.
            player.method_18799(class_243.field_1353);
            player.field_6037 = true;
            applyNearbyInteractions(player, active);

            // nextSnapshot raises the sequence, so each tick's pose has a higher number than any
            // earlier one.
            broadcastSnapshot(player, active.nextSnapshot(center));
        }

        // A level whose last ragdoll ended this tick loses its world here; the next activation
        // there rebuilds it.
        Iterator<Map.Entry<class_3218, JoltLevelWorld>> worldIterator = physicsWorlds.entrySet().iterator();
        while (worldIterator.hasNext()) {
            Map.Entry<class_3218, JoltLevelWorld> entry = worldIterator.next();
            if (!byLevel.containsKey(entry.getKey())) {
                /// Close physics worlds of levels without active ragdolls.
                entry.getValue().close();
                worldIterator.remove();
            }
        }
    }

    /// Pulls each grabbed part toward the point the dragger looks at, at the held distance.
    private void applyActiveDrags(MinecraftServer server) {
        // Validates and applies each grab after the ragdolls are prepared and before the step.
        RagdollServerConfig.Grab grabConfig = config.grab();
        Iterator<Map.Entry<UUID, ActiveDrag>> iterator = activeDrags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveDrag> entry = iterator.next();
            class_3222 dragger = server.method_3760().method_14602(entry.getKey());
            ActiveDrag drag = entry.getValue();
            class_3222 target = server.method_3760().method_14602(drag.targetId());
            ActiveRagdoll targetRagdoll = activeRagdolls.get(drag.targetId());

            /// These checks are revalidated every tick, so stale grabs end without waiting for a
            /// new client packet.
            if (
                    dragger == null
                            || target == null
                            || targetRagdoll == null
                            || !dragger.method_5805()
                            || dragger.method_7325()
                            || !dragger.method_6047().method_7960()
                            || !dragger.method_6079().method_7960()
                            || activeRagdolls.containsKey(dragger.method_5667())
                            || dragger.method_37908() != targetRagdoll.level()
                            || tick - drag.lastUpdatedTick() > grabConfig.updateTimeoutTicks()
                            || !dragger.method_6057(target)
            ) {
                iterator.remove();
                continue;
            }

            class_243 partPosition = targetRagdoll.ragdoll().partPosition(drag.partIndex());
            class_243 eyePosition = dragger.method_33571();
            // breakDistance is checked against the grabbed part each tick, apart from
            // startDistance, which only gates the start of a grab.
            if (eyePosition.method_1025(partPosition) > square(grabConfig.breakDistance())) {
                iterator.remove();
                continue;
            }

            // The target point lies along the vector from method_5720, scaled by the fixed hold
            // distance, starting at the eye.
            class_243 targetPosition = eyePosition.method_1019(dragger.method_5720().method_1021(drag.holdDistance()));
            class_243 velocityDelta = RagdollDragMath.velocityDelta(
                    partPosition,
                    targetRagdoll.ragdoll().partVelocityPerTick(drag.partIndex()),
                    targetPosition,
                    grabConfig
            );
            // A zero delta leaves the part untouched.
            if (velocityDelta.method_1027() > 0.0D) {
                targetRagdoll.ragdoll().addPartVelocityDelta(drag.partIndex(), velocityDelta);
            }
        }
    }

    /**
     * Called whenever a ragdoll ends so that no grab keeps pointing at, or being made by, that
     * player.
     */
    private void removeDragsFor(UUID playerId) {
        activeDrags.entrySet().removeIf(entry ->
                entry.getKey().equals(playerId) || entry.getValue().targetId().equals(playerId)
        );
    }

    /**
     * Lets callers compare squared distances against squared limits.
     */
    private static double square(double value) {
        return value * value;
    }

    /**
     * Pushes overlapping living entities and the ragdoll apart each tick; candidates come from a
     * box grown by interaction.range and must then overlap the unexpanded box.
     */
    private void applyNearbyInteractions(class_3222 player, ActiveRagdoll active) {
        RagdollServerConfig.Interaction interaction = config.interaction();
        for (class_1297 other : player.method_37908().method_8333(
                player,
                player.method_5829().method_1014(interaction.range()),
                /// An active ragdoll must not continuously push another active ragdoll.
                entity -> entity instanceof class_1309 && !entity.method_7325() && !RagdollCollisionState.isActive(entity)
        )) {
            if (!player.method_5829().method_994(other.method_5829())) {
                continue;
            }

            class_243 impulse = RagdollInteractionMath.calculateImpulse(
                    active.ragdoll().center(),
                    active.ragdoll().velocityPerTick(),
                    other.method_19538(),
                    other.method_18798(),
                    interaction
            );
            // Impulses shorter than 0.00001 are ignored.
            if (impulse.method_1027() < 1.0E-10D) {
                continue;
            }

            active.ragdoll().addImpulse(impulse);
            // The other entity gets the impulse reversed and scaled: an impulse of (0.2, 0, 0)
            // with pushback 0.5 gives (-0.1, 0, 0).
            class_243 pushback = impulse.method_1021(-interaction.otherEntityPushback());
            other.method_5762(pushback.method_10216(), pushback.method_10214(), pushback.method_10215());
            other.field_6037 = true;
        }
    }

    /**
     * Sends the current ragdoll to one new observer, only for tracked players that are ragdolled.
     */
    private void onStartTracking(class_1297 entity, class_3222 observer) {
        if (!(entity instanceof class_3222 trackedPlayer)) {
            return;
        }
        ActiveRagdoll active = activeRagdolls.get(trackedPlayer.method_5667());
        if (active == null) {
            return;
        }

        /// New observers need the persistent state and the complete current pose.
        if (ServerPlayNetworking.canSend(observer, RagdollStatePayload.ID)) {
            // canSend skips clients that have no receiver for that channel.
            sendState(observer, active.toStatePayload(true));
        }
        if (ServerPlayNetworking.canSend(observer, RagdollSnapshotPayload.ID)) {
            // currentSnapshot does not raise the sequence, so the observer gets the latest number.
            sendSnapshot(observer, active.currentSnapshot(active.ragdoll().center()));
        }
    }

    /**
     * Sends to every tracker plus the player, each checked with canSend.
     */
    private static void broadcastState(class_3222 player, RagdollStatePayload payload) {
        for (class_3222 recipient : recipients(player)) {
            if (ServerPlayNetworking.canSend(recipient, RagdollStatePayload.ID)) {
                sendState(recipient, payload);
            }
        }
    }

    private static void broadcastSnapshot(class_3222 player, RagdollSnapshotPayload payload) {
        /// The owner is included as well as every tracking player.
        for (class_3222 recipient : recipients(player)) {
            if (ServerPlayNetworking.canSend(recipient, RagdollSnapshotPayload.ID)) {
                sendSnapshot(recipient, payload);
            }
        }
    }

    private static void sendState(class_3222 recipient, RagdollStatePayload payload) {
        // A fresh buffer per recipient, filled by the payload's own write.
        class_2540 buffer = PacketByteBufs.create();
        payload.write(buffer);
        ServerPlayNetworking.send(recipient, RagdollStatePayload.ID, buffer);
    }

    private static void sendSnapshot(class_3222 recipient, RagdollSnapshotPayload payload) {
        class_2540 buffer = PacketByteBufs.create();
        payload.write(buffer);
        ServerPlayNetworking.send(recipient, RagdollSnapshotPayload.ID, buffer);
    }

    /**
     * A set, so the player is not sent the payload twice if the tracking list already holds them.
     */
    private static Set<class_3222> recipients(class_3222 player) {
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(player));
        recipients.add(player);
        return recipients;
    }

    /**
     * Limits the length to externalForces().maxImpulse().
     */
    private class_243 clampImpulse(class_243 impulse) {
        return RagdollImpulseMath.clampMagnitude(impulse, config.externalForces().maxImpulse());
    }

    /**
     * Both are clamped before the squared lengths are compared, and a tie keeps the first
     * argument, which is the server-side velocity.
     */
    private class_243 strongerMomentum(class_243 first, class_243 second) {
        class_243 safeFirst = clampImpulse(first);
        class_243 safeSecond = clampImpulse(second);
        return safeSecond.method_1027() > safeFirst.method_1027() ? safeSecond : safeFirst;
    }

    /**
     * Applied on activation and every tick: the two physics flags are forced on, and the pose and
     * the call after it only run when the check on fixedPose fails.
     */
    private static void preparePlayer(class_3222 player, class_4050 fixedPose) {
        player.method_5875(true);
        player.field_5960 = true;
        if (!player.method_41328(fixedPose)) {
            player.method_18380(fixedPose);
            player.method_18382();
        }
        /// Zero the velocity and fall distance every tick while ragdolled.
        player.method_18799(class_243.field_1353);
        player.method_38785();
    }

    /**
     * Restores the saved gravity, physics and pose; with relocation the player also takes the
     * ragdoll's velocity so motion carries on after the exit.
     */
    private static void restorePlayer(class_3222 player, ActiveRagdoll active, boolean relocateToRagdoll) {
        player.method_5875(active.noGravityBefore());
        player.field_5960 = active.noPhysicsBefore();
        player.method_18380(active.poseBefore());
        player.method_18382();

        if (relocateToRagdoll) {
            /// Search for a free spot near the ragdoll first, then near the activation point.
            class_243 exitPosition = findSafeExitPosition(
                    player,
                    active.ragdoll().exitPosition(),
                    active.activationPosition()
            );
            if (exitPosition != null) {
                player.method_5859(exitPosition.method_10216(), exitPosition.method_10214(), exitPosition.method_10215());
                player.method_18799(active.ragdoll().velocityPerTick());
            } else {
                /// No free spot was found; stay in place and stop moving.
                player.method_18799(class_243.field_1353);
            }
            player.field_6037 = true;
        }
    }

    /**
     * Nested finally blocks close the ragdoll even if restoring throws and clear the flag even if
     * closing throws; any exception still propagates to the caller.
     */
    private static void finishDeactivation(
            class_3222 player,
            ActiveRagdoll active,
            boolean relocateToRagdoll
    ) {
        try {
            restorePlayer(player, active, relocateToRagdoll);
        } finally {
            try {
                active.ragdoll().close();
            } finally {
                /// Always clear the active flag, even if restoring the player failed.
                RagdollCollisionState.setServerActive(player.method_5667(), false);
            }
        }
    }

    /**
     * Rejects NaN and infinite components from client grab points and exit origins.
     */
    private static boolean isFinite(class_243 position) {
        return Double.isFinite(position.method_10216())
                && Double.isFinite(position.method_10214())
                && Double.isFinite(position.method_10215());
    }

    /// Finds a collision-free position for the player, trying the desired point, the activation
    /// point, the current position and finally the level spawn.
    private static class_243 findSafeExitPosition(
            class_3222 player,
            class_243 desired,
            class_243 activationPosition
    ) {
        class_243 candidate = findSafePositionNear(player, desired);
        if (candidate != null) {
            return candidate;
        }
        candidate = findSafePositionNear(player, activationPosition);
        if (candidate != null) {
            return candidate;
        }
        candidate = findSafePositionNear(player, player.method_19538());
        if (candidate != null) {
            return candidate;
        }
        class_3218 level = (class_3218) player.method_37908();
        // The spawn block position is centred on x and z by adding 0.5.
        class_2338 sharedSpawnPos = level.method_43126();
        return findSafePositionNear(
                player,
                new class_243(
                sharedSpawnPos.method_10263() + 0.5D,
                sharedSpawnPos.method_10264(),
                sharedSpawnPos.method_10260() + 0.5D
                )
        );
    }

    /**
     * Searches 17 heights from 0 to 4 blocks above origin in 0.25 steps, each over a 7 by 7 grid
     * of offsets up to 1.35 blocks, nearest offsets first, which is 833 candidates at most. The
     * first box at the player's current pose that passes all four level checks wins, so lower
     * spots are preferred, and null means none fit.
     */
    private static class_243 findSafePositionNear(class_3222 player, class_243 origin) {
        if (!isFinite(origin)) {
            return null;
        }
        double[] horizontalOffsets = new double[]{0.0D, 0.45D, -0.45D, 0.9D, -0.9D, 1.35D, -1.35D};
        for (int verticalStep = 0; verticalStep <= 16; verticalStep++) {
            double y = origin.method_10214() + verticalStep * 0.25D;
            for (double xOffset : horizontalOffsets) {
                for (double zOffset : horizontalOffsets) {
                    class_243 candidate = new class_243(origin.method_10216() + xOffset, y, origin.method_10215() + zOffset);
                    class_238 bounds = player.method_18377(player.method_18376()).method_30757(candidate);
                    if (
                            candidate.method_10214() < player.method_37908().method_31607()
                                    || bounds.field_1325 > player.method_37908().method_31600()
                                    || !player.method_37908().method_8621().method_11966(bounds)
                                    || !player.method_37908().method_8587(player, bounds)
                    ) {
                        continue;
                    }
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * All four checks must pass; manual activation and explosions both use it.
     */
    private static boolean canActivate(class_3222 player) {
        return player.method_5805()
                && !player.method_29504()
                && !player.method_7325()
                && !player.method_5765();
    }

    /**
     * Closes every ragdoll and world without restoring any player, then resets the tick counter,
     * the collision state and the config.
     */
    private void shutdown() {
        for (ActiveRagdoll active : activeRagdolls.values()) {
            active.ragdoll().close();
        }
        activeRagdolls.clear();
        activeDrags.clear();
        for (JoltLevelWorld world : physicsWorlds.values()) {
            world.close();
        }
        physicsWorlds.clear();
        RagdollCollisionState.clearServer();
        tick = 0L;
        config = RagdollServerConfig.defaults();
    }

    /**
     * Immutable grab record; a refresh makes a copy with a new tick.
     */
    private record ActiveDrag(
            UUID targetId,
            int partIndex,
            double holdDistance,
            long lastUpdatedTick
    ) {
        private ActiveDrag withLastUpdatedTick(long tick) {
            return new ActiveDrag(targetId, partIndex, holdDistance, tick);
        }
    }

    /**
     * Per-player ragdoll data: values saved at activation for restoring the player, plus per-tick
     * counters for velocity hooks and the snapshot sequence.
     */
    private static final class ActiveRagdoll {
        private final int entityId;
        private final class_3218 level;
        private final JoltRagdoll ragdoll;
        private final long seed;
        private final long expiresAt;
        private final boolean noGravityBefore;
        private final boolean noPhysicsBefore;
        private final class_4050 poseBefore;
        private final class_243 activationPosition;
        private boolean damageKnockbackPending;
        private int ignoredExternalSetterWrites;
        private int suppressedExternalPushes;
        /**
         * Starts at 0 and only nextSnapshot raises it.
         */
        private int sequence;

        private ActiveRagdoll(
                int entityId,
                class_3218 level,
                JoltRagdoll ragdoll,
                long seed,
                long expiresAt,
                boolean noGravityBefore,
                boolean noPhysicsBefore,
                class_4050 poseBefore,
                class_243 activationPosition
        ) {
            this.entityId = entityId;
            this.level = level;
            this.ragdoll = ragdoll;
            this.seed = seed;
            this.expiresAt = expiresAt;
            this.noGravityBefore = noGravityBefore;
            this.noPhysicsBefore = noPhysicsBefore;
            this.poseBefore = poseBefore;
            this.activationPosition = activationPosition;
        }

        private int entityId() {
            return entityId;
        }

        private class_3218 level() {
            return level;
        }

        private JoltRagdoll ragdoll() {
            return ragdoll;
        }

        private boolean noGravityBefore() {
            return noGravityBefore;
        }

        private boolean noPhysicsBefore() {
            return noPhysicsBefore;
        }

        private class_4050 poseBefore() {
            return poseBefore;
        }

        private class_243 activationPosition() {
            return activationPosition;
        }

        /**
         * -1 never expires; with expiresAt 160, tick 159 is live and tick 160 is expired.
         */
        private boolean isExpired(long currentTick) {
            return expiresAt >= 0L && currentTick >= expiresAt;
        }

        private void queueDamageKnockback() {
            damageKnockbackPending = true;
        }

        /**
         * Read-and-clear, so one damage event amplifies at most one velocity write.
         */
        private boolean consumeDamageKnockback() {
            boolean pending = damageKnockbackPending;
            damageKnockbackPending = false;
            return pending;
        }

        /**
         * A counter rather than a flag, so two additive writes in one tick skip two setter calls.
         */
        private void ignoreNextExternalSetter() {
            ignoredExternalSetterWrites++;
        }

        private boolean consumeIgnoredExternalSetter() {
            if (ignoredExternalSetterWrites <= 0) {
                return false;
            }
            ignoredExternalSetterWrites--;
            return true;
        }

        private void suppressNextExternalPush() {
            suppressedExternalPushes++;
        }

        private boolean consumeSuppressedExternalPush() {
            if (suppressedExternalPushes <= 0) {
                return false;
            }
            suppressedExternalPushes--;
            return true;
        }

        /**
         * Called once per tick for each live ragdoll before stepping, so marks left unused do not
         * carry into the next tick.
         */
        private void finishExternalTick() {
            damageKnockbackPending = false;
            ignoredExternalSetterWrites = 0;
            suppressedExternalPushes = 0;
        }

        private RagdollStatePayload toStatePayload(boolean active) {
            // The third field is always the zero vector here; the entity id and seed come from
            // activation.
            return new RagdollStatePayload(entityId, active, class_243.field_1353, seed);
        }

        private RagdollSnapshotPayload nextSnapshot(class_243 root) {
            sequence++;
            return currentSnapshot(root);
        }

        /**
         * Reuses the current sequence without raising it.
         */
        private RagdollSnapshotPayload currentSnapshot(class_243 root) {
            return new RagdollSnapshotPayload(entityId, sequence, root, ragdoll.snapshot());
        }
    }
}
