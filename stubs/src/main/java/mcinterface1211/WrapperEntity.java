// Stand-in for MTS' WrapperEntity (1.21.1 interface): wraps a Minecraft entity for MTS code.
package mcinterface1211;

import net.minecraft.world.entity.Entity;

public class WrapperEntity {
    public final Entity entity;

    public WrapperEntity(Entity entity) {
        this.entity = entity;
    }
}
