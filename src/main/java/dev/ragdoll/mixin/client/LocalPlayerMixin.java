/*
 * Cancels the local player's method_3136 right after its call to method_46742, but only while the
 * local player is ragdolled. The rest of that method then does not run.
 */
package dev.ragdoll.mixin.client;

import dev.ragdoll.client.ClientRagdollManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
abstract class LocalPlayerMixin {
    @Inject(
            method = "method_3136()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_46742()V", shift = At.Shift.AFTER),
            cancellable = true
    )
    private void ragdoll$suppressPositionPackets(CallbackInfo callbackInfo) {
        // Cancelling skips every statement after that call for this invocation only; the check is
        // repeated on each call.
        if (ClientRagdollManager.instance().isLocalPlayerActive(class_310.method_1551())) {
            callbackInfo.cancel();
        }
    }
}
