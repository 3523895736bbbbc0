/*
 * Lets a player scan for storms from where they stand. On the server, one use builds a snapshot
 * around the player's block and sends it to that player. It then opens a radar menu: the server
 * factory captures the position, and the same position is written to the buffer the client menu
 * reads. On the client the method only reports success.
 */
package com.draberel.radar;

import com.draberel.Config;
import com.draberel.network.NetworkSafety;
import com.draberel.network.RadarSnapshotPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PortableRadarItem extends Item {
    public PortableRadarItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            BlockPos origin = player.blockPosition().immutable();
            // Portable scans are clamped to the 512..4096 block window
            int range = Math.max(512, Math.min(Config.RADAR_RANGE_BLOCKS.get(), 4096));
            List<RadarStormSnapshot> snapshots = RadarService.buildSnapshot(serverLevel, origin, range);
            NetworkSafety.sendToPlayer(serverPlayer, new RadarSnapshotPayload(origin, snapshots));
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, openedPlayer) -> new RadarMenu(containerId, inventory, origin),
                    Component.translatable("item.expandedweather2dynamics.portable_radar")
            ), buf -> buf.writeBlockPos(origin));
            // A ten-tick cooldown stops one held use from repeating scans and menu openings.
            player.getCooldowns().addCooldown(this, 10);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
