/*
 * After the model's own animation has set its part angles, overwrites them with the ragdoll pose.
 * This happens for players that have both a render sample and a body rotation from the client
 * ragdoll manager. Injecting at the tail lets the ragdoll pose replace the angles that were just
 * computed.
 */
package dev.ragdoll.mixin.client;

import dev.ragdoll.client.ClientRagdollManager;
import dev.ragdoll.client.render.RagdollModelPose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
abstract class HumanoidModelMixin {
    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void ragdoll$applyPose(
            class_1309 entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    ) {
        // Only players carry ragdoll data here; other living entities keep their normal animation.
        if (!(entity instanceof class_742 player)) {
            return;
        }
        ClientRagdollManager manager = ClientRagdollManager.instance();
        ClientRagdollManager.RagdollRenderSample sample =
                manager.renderSampleFor(player.method_5628());
        Float bodyRotation = manager.renderBodyRotationFor(player.method_5628());
        // Both values are required: the pose comes from the sample, and the model frame comes from
        // the rotation.
        if (sample == null || bodyRotation == null) {
            return;
        }
        // The position is looked up with a value from the running client instance, then passed
        // with the body rotation so RagdollModelPose can convert the pose into this model's frame.
        class_243 entityPosition = player.method_30950(class_310.method_1551().method_1488());
        RagdollModelPose.apply((class_591) (Object) this, entityPosition, bodyRotation, sample.pose());
    }
}
