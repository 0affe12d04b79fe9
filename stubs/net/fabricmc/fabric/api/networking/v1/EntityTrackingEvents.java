// Stand-in for Fabric API's EntityTrackingEvents: a player starts seeing an entity.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

/**
 * Only START_TRACKING here; Fabric's class also has STOP_TRACKING.
 */
public final class EntityTrackingEvents {
    public static final Event<StartTracking> START_TRACKING = EventFactory.createArrayBacked(StartTracking.class,
            callbacks -> (trackedEntity, player) -> {
                for (StartTracking callback : callbacks) {
                    callback.onStartTracking(trackedEntity, player);
                }
            });

    private EntityTrackingEvents() {
    }

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(class_1297 trackedEntity, class_3222 player);
    }
}
