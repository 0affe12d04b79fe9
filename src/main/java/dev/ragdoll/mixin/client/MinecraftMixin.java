/*
 * Gives the client ragdoll manager first claim on the client's method_1583. When the manager
 * starts a drag, the original method is cancelled; otherwise it runs as usual.
 */
package dev.ragdoll.mixin.client;

import dev.ragdoll.client.ClientRagdollManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
abstract class MinecraftMixin {
    @Inject(method = "method_1583()V", at = @At("HEAD"), cancellable = true)
    private void ragdoll$startDrag(CallbackInfo callbackInfo) {
        class_310 client = (class_310) (Object) this;
        // tryStartDrag both decides and acts, so it runs on every invocation before the original
        // body.
        if (ClientRagdollManager.instance().tryStartDrag(client)) {
            callbackInfo.cancel();
        }
    }
}
