/*
 * Reports the pull that a fishing hook applies to the entity passed to its method, as additive
 * movement for the ragdoll service. The report happens before the hook's own method body runs.
 */
package dev.ragdoll.mixin;

import dev.ragdoll.server.RagdollService;

import net.minecraft.class_1297;
import net.minecraft.class_1536;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1536.class)
abstract class FishingHookMixin {
    @Inject(method = "method_6954(Lnet/minecraft/class_1297;)V", at = @At("HEAD"))
    private void ragdoll$capturePull(class_1297 target, CallbackInfo callbackInfo) {
        class_1536 hook = (class_1536) (Object) this;
        class_1297 owner = hook.method_24921();
        // Without an owner there is nothing to pull toward, so nothing is captured.
        if (owner == null) {
            return;
        }

        // The pull is the offset between owner and hook, scaled by 0.1. For example, an offset of
        // (0, 10, 0) gives (0, 1, 0).
        class_243 pull = owner.method_19538().method_1020(hook.method_19538()).method_1021(0.1);
        if (Double.isFinite(pull.method_10216()) && Double.isFinite(pull.method_10214())
                && Double.isFinite(pull.method_10215())) {
            RagdollService.captureAdditiveMovement(target, pull);
        }
    }
}
