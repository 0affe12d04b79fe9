package dev.ragdoll.physics;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

/**
 * Tracks which player UUIDs currently have ragdoll collision active, in two separate thread-safe
 * sets: one for the client side, one for the server side. The setters add or remove an id,
 * isActive picks the set by the entity's world side, and the clear methods empty one side at a
 * time. Entities that are not class_1657 are never reported active.
 */
public final class RagdollCollisionState {
    private static final Set<UUID> CLIENT_ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER_ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();

    private RagdollCollisionState() {
    }

    public static void setClientActive(UUID playerId, boolean active) {
        setActive(CLIENT_ACTIVE_PLAYERS, playerId, active);
    }

    public static void setServerActive(UUID playerId, boolean active) {
        setActive(SERVER_ACTIVE_PLAYERS, playerId, active);
    }

    /**
     * Adding an id already present or removing one that is absent leaves the set unchanged.
     */
    private static void setActive(Set<UUID> players, UUID playerId, boolean active) {
        if (active) {
            players.add(playerId);
        } else {
            players.remove(playerId);
        }
    }

    public static boolean isActive(class_1297 entity) {
        if (!(entity instanceof class_1657)) return false;
        // When method_8608 of the entity's method_37908 is true, the client set is consulted;
        // otherwise the server set is, so one UUID can be active on one side only.
        Set<UUID> players = entity.method_37908().method_8608() ? CLIENT_ACTIVE_PLAYERS : SERVER_ACTIVE_PLAYERS;
        return players.contains(entity.method_5667());
    }

    public static void clearClient() {
        CLIENT_ACTIVE_PLAYERS.clear();
    }

    public static void clearServer() {
        SERVER_ACTIVE_PLAYERS.clear();
    }

    /**
     * These package-private lookups read a side's set directly, with no entity or world involved.
     */
    static boolean isClientActive(UUID playerId) {
        return CLIENT_ACTIVE_PLAYERS.contains(playerId);
    }

    static boolean isServerActive(UUID playerId) {
        return SERVER_ACTIVE_PLAYERS.contains(playerId);
    }
}
