/*
 * While the local player is ragdolled, clears both float axes and all six boolean flags of this
 * input after the original update has run. Other code reading the input therefore sees no movement
 * for that update.
 */
package dev.ragdoll.mixin.client;

import dev.ragdoll.client.ClientRagdollManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
abstract class KeyboardInputMixin extends class_744 {
    @Inject(method = "method_3129(ZF)V", at = @At("TAIL"))
    private void ragdoll$suppressMovement(boolean slowDown, float multiplier, CallbackInfo callbackInfo) {
        // Running at the tail means this reset overrides whatever the original update set. The
        // fields are inherited from class_744.
        if (ClientRagdollManager.instance().isLocalPlayerActive(class_310.method_1551())) {
            this.field_3907 = 0.0F;
            this.field_3905 = 0.0F;
            this.field_3910 = false;
            this.field_3909 = false;
            this.field_3908 = false;
            this.field_3906 = false;
            this.field_3904 = false;
            this.field_3903 = false;
        }
    }
}
