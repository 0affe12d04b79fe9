// Stand-in for Minecraft 1.20.1 Entity (class_1297): id, UUID, level, position, velocity, pose and flags.
// Mixins are not applied by the stand-in host; what they would run is called by the host or a test.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public boolean field_5960;
    public boolean field_6037;
    private int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private class_1937 world;
    private class_243 position = class_243.field_1353;
    private class_243 previousPosition = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private class_4050 pose = class_4050.STANDING;
    private class_4048 dimensions;
    private float yaw;
    private float pitch;
    private boolean noGravity;
    private boolean sprinting;
    private boolean removed;
    private int air = 300;
    private double fallDistance;
    protected class_1297 vehicle;

    public class_1297(class_1937 world, UUID uuid) {
        this.world = world;
        this.uuid = uuid;
        this.dimensions = method_18377(pose);
    }

    public int method_5628() {
        return id;
    }

    /** The stand-in host's own: a client-side copy takes the id of the server's entity. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** The stand-in host's own: moves the entity to another level. */
    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public class_243 method_19538() {
        return position;
    }

    public class_243 method_30950(float tickDelta) {
        return previousPosition.method_35590(position, tickDelta);
    }

    public void method_5814(double x, double y, double z) {
        position = new class_243(x, y, z);
    }

    public void method_5859(double x, double y, double z) {
        method_5814(x, y, z);
        previousPosition = position;
    }

    /** The stand-in host's own: the start of a tick, where the last tick's position is kept for lerping. */
    public void tickPosition() {
        previousPosition = position;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_45319(class_243 delta) {
        method_18799(velocity.method_1019(delta));
    }

    public void method_5762(double x, double y, double z) {
        method_45319(new class_243(x, y, z));
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    public boolean method_41328(class_4050 pose) {
        return this.pose == pose;
    }

    public class_4048 method_18377(class_4050 pose) {
        return new class_4048(0.6F, 1.8F);
    }

    public void method_18382() {
        dimensions = method_18377(pose);
    }

    public float method_17682() {
        return dimensions.height();
    }

    public class_238 method_5829() {
        return dimensions.method_30757(position);
    }

    protected double eyeHeight() {
        return dimensions.height() * 0.85D;
    }

    public class_243 method_33571() {
        return position.method_1031(0.0D, eyeHeight(), 0.0D);
    }

    /** The stand-in host's own: where the entity looks, in degrees. */
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public class_243 method_5720() {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRadians);
        return new class_243(Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians), Math.cos(yawRadians) * horizontal);
    }

    public boolean method_5740() {
        return noGravity;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** The stand-in host's own: whether the entity sprints. */
    public boolean isSprinting() {
        return sprinting;
    }

    public void method_38785() {
        fallDistance = 0.0D;
    }

    public int getAir() {
        return air;
    }

    public void method_5855(int air) {
        this.air = air;
    }

    public int method_5748() {
        return 300;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    /** The stand-in host's own: seats the entity on another, or takes it off with null. */
    public void startRiding(class_1297 vehicle) {
        this.vehicle = vehicle;
    }

    public boolean method_5805() {
        return !removed;
    }

    /** The stand-in host's own: takes the entity out of the game. */
    public void remove() {
        removed = true;
    }

    public boolean method_7325() {
        return false;
    }
}
