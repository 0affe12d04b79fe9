// Stand-in for Fabric API's ServerLivingEntityEvents: a living entity is about to take damage, or has died.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

/**
 * Only ALLOW_DAMAGE and AFTER_DEATH here; Fabric's class also has ALLOW_DEATH.
 */
public final class ServerLivingEntityEvents {
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            callbacks -> (entity, source, amount) -> {
                for (AllowDamage callback : callbacks) {
                    if (!callback.allowDamage(entity, source, amount)) {
                        return false;
                    }
                }
                return true;
            });
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
            callbacks -> (entity, source) -> {
                for (AfterDeath callback : callbacks) {
                    callback.afterDeath(entity, source);
                }
            });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(class_1309 entity, class_1282 source, float amount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(class_1309 entity, class_1282 damageSource);
    }
}
