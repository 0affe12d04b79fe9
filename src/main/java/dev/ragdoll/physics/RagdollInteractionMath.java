package dev.ragdoll.physics;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Computes the push given to a ragdoll when another body hits it: an impulse directed away from
 * the other body, whose strength grows with approach speed within config limits, plus a capped
 * upward part.
 */
public final class RagdollInteractionMath {
    private RagdollInteractionMath() {}

    public static class_243 calculateImpulse(class_243 ragdollCenter, class_243 ragdollVelocity,
                                             class_243 otherPosition, class_243 otherVelocity) {
        return calculateImpulse(ragdollCenter, ragdollVelocity, otherPosition, otherVelocity,
            RagdollServerConfig.defaults().interaction());
    }

    public static class_243 calculateImpulse(class_243 ragdollCenter, class_243 ragdollVelocity,
                                             class_243 otherPosition, class_243 otherVelocity,
                                             RagdollServerConfig.Interaction config) {
        class_243 away = ragdollCenter.method_1020(otherPosition);
        // When the two positions nearly coincide, +x is used as the push direction so normalizing
        // never divides by zero.
        if (away.method_1027() < 1.0e-6) away = new class_243(1.0, 0.0, 0.0);
        class_243 direction = away.method_1029();
        // Positive approach speed means the other body is closing on the ragdoll along the push
        // direction; at or below minimumApproachSpeed no impulse is made.
        double approachSpeed = otherVelocity.method_1020(ragdollVelocity).method_1026(direction);
        if (approachSpeed <= config.minimumApproachSpeed()) return class_243.field_1353;
        double strength = class_3532.method_15350(
            config.baseImpulse() + approachSpeed * config.speedMultiplier(),
            config.minimumImpulse(), config.maximumImpulse()
        );
        // The upward part is strength·upwardMultiplier but never more than maximumUpwardImpulse,
        // and is added on top of the directional push.
        return direction.method_1021(strength).method_1031(0.0, Math.min(
            config.maximumUpwardImpulse(), strength * config.upwardMultiplier()), 0.0);
    }
}
