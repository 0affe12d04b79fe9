// Stand-in for Minecraft 1.20.1 World (class_1937): a small level of blocks (air unless set) and its entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_1937 {
    private final Map<class_2338, class_2680> blocks;
    private final List<class_1297> entities = new ArrayList<>();
    private final boolean client;
    private final class_2784 border = new class_2784(60_000_000.0D);
    private class_2338 spawnPosition = new class_2338(0, 64, 0);

    /** blocksOf: the level whose blocks this one shows, as a client's copy does; null for a level of its own. */
    protected class_1937(boolean client, class_1937 blocksOf) {
        this.client = client;
        this.blocks = blocksOf == null ? new HashMap<>() : blocksOf.blocks;
    }

    /** The server running this level; none for a client's level. */
    public net.minecraft.server.MinecraftServer method_8503() {
        return null;
    }

    public boolean method_8608() {
        return client;
    }

    public class_2680 method_8320(class_2338 position) {
        return blocks.getOrDefault(position, class_2246.AIR.getDefaultState());
    }

    public class_3610 method_8316(class_2338 position) {
        return method_8320(position).fluid();
    }

    /** The stand-in host's own: places a block. */
    public void setBlockState(class_2338 position, class_2680 state) {
        blocks.put(position, state);
    }

    /** The stand-in host's own: fills a box of blocks, corners included. */
    public void fill(class_2338 from, class_2338 to, class_2680 state) {
        for (class_2338 position : class_2338.method_10097(from, to)) {
            setBlockState(position, state);
        }
    }

    public int method_31607() {
        return -64;
    }

    public int method_31600() {
        return 320;
    }

    public class_2784 method_8621() {
        return border;
    }

    public class_2338 method_43126() {
        return spawnPosition;
    }

    /** The stand-in host's own: sets the level's spawn point. */
    public void setSpawnPos(class_2338 position) {
        spawnPosition = position;
    }

    public List<class_1297> entities() {
        return entities;
    }

    /** The stand-in host's own: adds an entity to the level. */
    public void addEntity(class_1297 entity) {
        entity.setWorld(this);
        entities.add(entity);
    }

    public void removeEntity(class_1297 entity) {
        entities.remove(entity);
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity != except && entity.method_5829().method_994(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Whether no block's collision box overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        for (class_2338 position : class_2338.method_10097(
                class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))) {
            for (class_238 local : method_8320(position).method_26220(this, position).method_1090()) {
                if (offset(local, position).method_994(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The stand-in host's own: where the straight line from one point to another first enters a block's
     * collision box, or null when it passes none.
     */
    public class_243 raycastBlocks(class_243 from, class_243 to) {
        class_243 direction = to.method_1020(from);
        double length = direction.method_1033();
        if (length < 1.0E-9D) {
            return null;
        }
        class_243 unit = direction.method_1021(1.0D / length);
        class_2338 last = null;
        for (double travelled = 0.0D; travelled <= length + 0.05D; travelled += 0.05D) {
            class_2338 position = class_2338.method_49638(from.method_1019(unit.method_1021(Math.min(travelled, length))));
            if (position.equals(last)) {
                continue;
            }
            last = position;
            for (class_238 local : method_8320(position).method_26220(this, position).method_1090()) {
                double distance = offset(local, position).rayDistance(from, unit);
                if (distance >= 0.0D && distance <= length) {
                    return from.method_1019(unit.method_1021(distance));
                }
            }
        }
        return null;
    }

    private static class_238 offset(class_238 local, class_2338 position) {
        return new class_238(local.field_1323 + position.method_10263(), local.field_1322 + position.method_10264(),
                local.field_1321 + position.method_10260(), local.field_1320 + position.method_10263(),
                local.field_1325 + position.method_10264(), local.field_1324 + position.method_10260());
    }
}
