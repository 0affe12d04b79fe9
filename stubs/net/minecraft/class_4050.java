// Stand-in for Minecraft 1.20.1 EntityPose (class_4050).
package net.minecraft;

/**
 * There are only four poses here, whereas Minecraft's EntityPose has more, such as FALL_FLYING and
 * DYING.
 */
public enum class_4050 {
    STANDING,
    CROUCHING,
    SWIMMING,
    SLEEPING
}
