/*
 * Menu for viewing a radar, tied to one position. The client builds it from the block position
 * written into the open request's buffer, and the server builds it from the position directly. It
 * stays valid near a radar block at that position, and otherwise only while a portable radar is
 * held.
 */
package com.draberel.radar;

import com.draberel.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RadarMenu extends AbstractContainerMenu {
    private final BlockPos radarPos;

    public RadarMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf.readBlockPos());
    }

    public RadarMenu(int containerId, Inventory inventory, BlockPos radarPos) {
        super(ModContent.RADAR_MENU.get(), containerId);
        this.radarPos = radarPos;
    }

    public BlockPos radarPos() {
        return radarPos;
    }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().getBlockState(radarPos).is(ModContent.RADAR_BLOCK.get())) {
            // Comparing against the squared distance 64 * 64 keeps the menu open within 64 blocks
            // of the block's centre.
            return player.distanceToSqr(radarPos.getX() + 0.5, radarPos.getY() + 0.5, radarPos.getZ() + 0.5) <= 64 * 64;
        }
        // Without a radar block, the menu stays open while a portable radar is held
        return player.getMainHandItem().is(ModContent.PORTABLE_RADAR_ITEM.get())
                || player.getOffhandItem().is(ModContent.PORTABLE_RADAR_ITEM.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu adds no slots, so shift-clicking has nothing to move.
        return ItemStack.EMPTY;
    }
}
