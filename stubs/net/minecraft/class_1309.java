// Stand-in for Minecraft 1.20.1 LivingEntity (class_1309): health, hands, body yaw, movement input,
// line of sight, and damage that runs Fabric's damage and death events.
package net.minecraft;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    public float field_6212;
    public float field_6250;
    public float field_6283;
    private float health = 20.0F;
    private class_1799 mainHand = class_1799.EMPTY;
    private class_1799 offHand = class_1799.EMPTY;

    public class_1309(class_1937 world, UUID uuid) {
        super(world, uuid);
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && !method_29504();
    }

    public float getHealth() {
        return health;
    }

    /**
     * The stand-in host's own: a hit as the game deals it on the server. Fabric's ALLOW_DAMAGE may cancel it;
     * a hit that takes the last health runs AFTER_DEATH.
     */
    public boolean damage(class_1282 source, float amount) {
        if (method_29504() || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        health -= amount;
        if (method_29504()) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        return true;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    /** The stand-in host's own: puts items in the hands. */
    public void setHands(class_1799 mainHand, class_1799 offHand) {
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    /** Whether a straight line from this entity's eyes to the other's eyes passes no solid block. */
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908()) {
            return false;
        }
        class_243 from = method_33571();
        class_243 to = other.method_33571();
        return from.method_1022(to) <= 128.0D && method_37908().raycastBlocks(from, to) == null;
    }
}
