/*
 * Overrides parts of player rendering for players tracked by the client ragdoll manager. While a
 * frozen body rotation exists, the render rotation uses it instead of the live body rotation.
 * While a render sample exists, the offset method returns class_243.field_1353 instead of its own
 * result. Players without this data fall through to the original methods.
 */
package dev.ragdoll.mixin.client;

import dev.ragdoll.client.ClientRagdollManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
abstract class AvatarRendererMixin {
    @Inject(method = "method_4212(Lnet/minecraft/class_742;Lnet/minecraft/class_4587;FFF)V", at = @At("HEAD"), cancellable = true)
    private void ragdoll$stabilizeRotation(
            class_742 player,
            class_4587 poseStack,
            float ageInTicks,
            float bodyRotation,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        Float frozenBodyRotation = ClientRagdollManager.instance().renderBodyRotationFor(player.method_5628());
        // A null rotation means there is no ragdoll data for this player, so the original rotation
        // setup runs.
        if (frozenBodyRotation == null) {
            return;
        }

        // Uses the same 180-minus-yaw convention as RagdollTransformMath, so the pose's model
        // frame matches the frame the renderer draws in. Cancelling skips the original rotation
        // code entirely.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - frozenBodyRotation));
        callbackInfo.cancel();
    }

    @Inject(method = "method_23206(Lnet/minecraft/class_742;F)Lnet/minecraft/class_243;", at = @At("HEAD"), cancellable = true)
    private void ragdoll$removeVanillaOffset(
            class_742 player,
            float partialTick,
            CallbackInfoReturnable<class_243> callbackInfo
    ) {
        // Keyed on the render sample rather than the rotation, matching the check that
        // HumanoidModelMixin makes.
        if (ClientRagdollManager.instance().renderSampleFor(player.method_5628()) != null) {
            callbackInfo.setReturnValue(class_243.field_1353);
        }
    }
}
