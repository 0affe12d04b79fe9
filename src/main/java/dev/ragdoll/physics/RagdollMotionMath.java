package dev.ragdoll.physics;

/**
 * Per-tick velocity update for a ragdoll body using its own Velocity record: step applies damping,
 * gravity and collision bounce, and preferExternalImpulse decides whether an observed velocity
 * replaces the simulated one.
 */
public final class RagdollMotionMath {
    public static final double GRAVITY = -0.045;
    public static final double AIR_DAMPING = 0.99;
    public static final double GROUND_DAMPING = 0.94;
    public static final double COLLISION_BOUNCE = 0.12;
    private static final double EXTERNAL_IMPULSE_THRESHOLD_SQR = 0.0025;

    private RagdollMotionMath() {}

    public static Velocity step(Velocity current, boolean onGround,
                                boolean collidedX, boolean collidedY, boolean collidedZ) {
        double horizontalDamping = onGround ? GROUND_DAMPING : AIR_DAMPING;
        // A collided axis reverses and keeps 12 percent: x = 0.5 becomes −0.06; otherwise x is
        // damped by 0.94 on ground or 0.99 in air.
        double x = collidedX ? -current.x() * COLLISION_BOUNCE : current.x() * horizontalDamping;
        double z = collidedZ ? -current.z() * COLLISION_BOUNCE : current.z() * horizontalDamping;
        double y;
        // Landing or resting stops vertical motion unless it was still rising, in which case it
        // bounces to −0.12 times its value.
        if (collidedY || onGround && current.y() <= 0.0) {
            y = current.y() > 0.0 ? -current.y() * COLLISION_BOUNCE : 0.0;
        } else {
            // In free fall gravity is added before damping: y = 0 becomes (0 − 0.045)·0.99 =
            // −0.04455.
            y = (current.y() + GRAVITY) * AIR_DAMPING;
        }
        return new Velocity(x, y, z);
    }

    /**
     * The observed velocity wins only if it differs from current by at least 0.05 (√0.0025) and is
     * either faster or points against current; otherwise current is kept.
     */
    public static Velocity preferExternalImpulse(Velocity current, Velocity observed) {
        Velocity difference = observed.subtract(current);
        boolean reversed = observed.dot(current) < 0.0 && observed.lengthSquared() > 1.0e-6;
        if (difference.lengthSquared() >= EXTERNAL_IMPULSE_THRESHOLD_SQR
            && (observed.lengthSquared() > current.lengthSquared() || reversed)) return observed;
        return current;
    }

    public record Velocity(double x, double y, double z) {
        public Velocity subtract(Velocity other) {
            return new Velocity(this.x - other.x, this.y - other.y, this.z - other.z);
        }

        public Velocity add(Velocity other) {
            return new Velocity(x + other.x, y + other.y, z + other.z);
        }

        public double dot(Velocity other) {
            return this.x * other.x + this.y * other.y + this.z * other.z;
        }

        public double lengthSquared() {
            return this.dot(this);
        }
    }
}
