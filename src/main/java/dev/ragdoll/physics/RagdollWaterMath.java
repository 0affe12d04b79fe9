package dev.ragdoll.physics;

import dev.ragdoll.config.RagdollServerConfig;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Stateless water helpers: they derive a water surface height from a block y and fluid height,
 * test and measure how far a body's vertical bounds lie under it, and build a per-part fluid
 * velocity from a flow vector, limited by RagdollServerConfig.Water and given a time-varying sway
 * whose phase depends on a seed and part index.
 */
public final class RagdollWaterMath {
    private static final double TWO_PI = Math.PI * 2.0;

    private RagdollWaterMath() {}

    /**
     * Non-finite fluid heights count as 0, and the result is passed through method_15350 with
     * bounds 0 and 1, so the surface stays within the block's own height span.
     */
    public static double surfaceHeight(int blockY, double fluidHeight) {
        double safeHeight =
            Double.isFinite(fluidHeight) ? class_3532.method_15350(fluidHeight, 0.0, 1.0) : 0.0;
        return blockY + safeHeight;
    }

    public static boolean intersectsWater(
        double boundsMinimumY, double boundsMaximumY, double cellMinimumY, double surfaceY
    ) {
        // Bounds touching the cell bottom or the surface exactly do not count, since both
        // comparisons are strict.
        return Double.isFinite(boundsMinimumY)
            && Double.isFinite(boundsMaximumY)
            && Double.isFinite(cellMinimumY)
            && Double.isFinite(surfaceY)
            && boundsMaximumY > cellMinimumY
            && boundsMinimumY < surfaceY;
    }

    public static double submergedFraction(
        double boundsMinimumY, double boundsMaximumY, double surfaceY, double horizontalCoverage
    ) {
        if (!Double.isFinite(boundsMinimumY)
            || !Double.isFinite(boundsMaximumY)
            || !Double.isFinite(surfaceY)
            || !Double.isFinite(horizontalCoverage)
            || boundsMaximumY <= boundsMinimumY) {
            return 0.0;
        }

        // Example: bounds from 10 to 12 under a surface at 11 give a vertical fraction of 0.5, and
        // with coverage 0.8 the result is 0.4.
        double verticalFraction = class_3532.method_15350(
            (surfaceY - boundsMinimumY) / (boundsMaximumY - boundsMinimumY), 0.0, 1.0);
        return verticalFraction * class_3532.method_15350(horizontalCoverage, 0.0, 1.0);
    }

    public static class_243 fluidVelocity(class_243 flow, long tick, long seed, int partIndex) {
        return fluidVelocity(flow, tick, seed, partIndex, RagdollServerConfig.defaults().water());
    }

    public static class_243 fluidVelocity(
        class_243 flow, long tick, long seed, int partIndex, RagdollServerConfig.Water config
    ) {
        // Non-finite flow components become 0 before scaling, so a bad flow vector cannot spread
        // NaN into the result.
        class_243 scaledFlow = new class_243(
            safe(flow.method_10216()) * config.flowScale(),
            safe(flow.method_10214()) * config.flowScale(),
            safe(flow.method_10215()) * config.flowScale());
        double length = scaledFlow.method_1033();
        if (length > config.maxCurrentSpeed()) {
            scaledFlow = scaledFlow.method_1021(config.maxCurrentSpeed() / length);
        }
        // This keeps the vertical current no lower than maxDownwardFlow, after the speed cap
        // above.
        scaledFlow = new class_243(
            scaledFlow.method_10216(),
            Math.max(config.maxDownwardFlow(), scaledFlow.method_10214()),
            scaledFlow.method_10215());

        double phase = phase(seed, partIndex);
        // Twenty ticks count as one second, and x and z sway use different rates and phase offsets
        // so they drift apart over time.
        double seconds = tick / 20.0;
        class_243 withSway = scaledFlow.method_1031(
            Math.sin(seconds * 0.8 + phase) * config.swaySpeed(),
            0.0,
            Math.cos(seconds * 0.65 + phase * 1.37) * config.swaySpeed());

        length = withSway.method_1033();
        // The final cap uses maxFluidSpeed, since adding sway can push the length past the earlier
        // current cap.
        return length > config.maxFluidSpeed()
            ? withSway.method_1021(config.maxFluidSpeed() / length)
            : withSway;
    }

    private static double safe(double component) {
        return Double.isFinite(component) ? component : 0.0;
    }

    // Deterministic per-part phase angle in [0, 2π) derived from the seed.
    private static double phase(long seed, int partIndex) {
        // partIndex + 1 keeps part 0 from reusing the seed unmixed, as multiplying by zero would
        // leave mixed equal to seed.
        long mixed = seed ^ (0x9E3779B97F4A7C15L * (partIndex + 1L));
        // floorMod gives a value from 0 to 65535 even for a negative mixed.
        long positive = Math.floorMod(mixed, 65_536L);
        return positive * TWO_PI / 65_536.0;
    }
}
