// Stand-in for Minecraft's BedBlock: a bed (only its type matters here).
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
