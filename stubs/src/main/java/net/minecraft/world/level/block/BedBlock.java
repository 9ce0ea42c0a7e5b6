// Stand-in for Minecraft (host game): a bed of two halves, head and foot.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {

    public static final Property<Direction> FACING = new Property<>("facing", Direction.NORTH);
    public static final Property<BedPart> PART = new Property<>("part", BedPart.FOOT);
    public static final Property<Boolean> OCCUPIED = new Property<>("occupied", false);

    public BedBlock() {
        super(false);
    }

    /** From the foot the head lies in the facing direction, and from the head the foot lies opposite. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == BedPart.FOOT ? facing : facing.getOpposite();
    }
}
