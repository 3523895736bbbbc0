// Stand-in for Minecraft's MoverType: why an entity is being moved.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
