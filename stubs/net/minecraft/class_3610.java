// Stand-in for Minecraft 1.20.1 FluidState (class_3610): water of a level (8 a source, 1-7 flowing) or none.
// Its surface height and flow are worked out from the blocks around it in the stand-in level.
package net.minecraft;

public record class_3610(boolean water, int level) {
    public static final class_3610 EMPTY = new class_3610(false, 0);

    public boolean method_15767(class_6862 tag) {
        return water && tag.equals(class_3486.field_15517);
    }

    /** Fraction of the block the water fills: full under more water, level / 9 at its surface. */
    public float method_15763(class_1937 world, class_2338 position) {
        if (!water) {
            return 0.0F;
        }
        return world.method_8316(position.method_10069(0, 1, 0)).water ? 1.0F : level / 9.0F;
    }

    /** Water flows toward lower water and open space beside it: the sum of those height drops, normalised. */
    public class_243 method_15758(class_1937 world, class_2338 position) {
        if (!water) {
            return class_243.field_1353;
        }
        float height = level / 9.0F;
        class_243 flow = class_243.field_1353;
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            class_2338 next = position.method_10069(side[0], 0, side[1]);
            class_2680 state = world.method_8320(next);
            if (state.block().isSolid()) {
                continue;
            }
            float drop = height - (state.fluid().water ? state.fluid().level / 9.0F : 0.0F);
            flow = flow.method_1031(side[0] * drop, 0.0D, side[1] * drop);
        }
        return flow.method_1029();
    }
}
