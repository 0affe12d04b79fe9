/*
 * Hooks into every entity to report velocity changes to the ragdoll service and to turn off fluid
 * pushing while the entity's ragdoll collision state is active. The three movement hooks run at
 * the head of their methods, before the original body, and forward the raw vector.
 */
package dev.ragdoll.mixin;

import dev.ragdoll.physics.RagdollCollisionState;
import dev.ragdoll.server.RagdollService;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
abstract class EntityMixin {
    @Inject(method = "method_5675()Z", at = @At("HEAD"), cancellable = true)
    private void ragdoll$disableFluidPushing(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Forcing false replaces the result for active ragdolls only; other entities run the
        // original method unchanged.
        if (RagdollCollisionState.isActive((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "method_5762(DDD)V", at = @At("HEAD"))
    private void ragdoll$capturePush(double x, double y, double z, CallbackInfo callbackInfo) {
        // Non-finite components are dropped here, so NaN or infinite pushes never reach the
        // captured movement.
        if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
            RagdollService.captureAdditiveMovement((class_1297) (Object) this, new class_243(x, y, z));
        }
    }

    @Inject(method = "method_45319(Lnet/minecraft/class_243;)V", at = @At("HEAD"))
    private void ragdoll$captureAddedMovement(class_243 movement, CallbackInfo callbackInfo) {
        if (isFinite(movement)) {
            RagdollService.captureAdditiveMovement((class_1297) (Object) this, movement);
        }
    }

    @Inject(method = "method_18799(Lnet/minecraft/class_243;)V", at = @At("HEAD"))
    private void ragdoll$captureTargetMovement(class_243 movement, CallbackInfo callbackInfo) {
        // Replacement movement is reported to a separate capture from the additive pushes above.
        RagdollService.captureTargetMovement((class_1297) (Object) this, movement);
    }

    /**
     * True only when all three components are finite; one NaN or infinity rejects the whole
     * vector.
     */
    private static boolean isFinite(class_243 movement) {
        return Double.isFinite(movement.method_10216()) && Double.isFinite(movement.method_10214())
                && Double.isFinite(movement.method_10215());
    }
}
