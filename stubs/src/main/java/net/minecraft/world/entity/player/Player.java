// Stand-in for Minecraft's Player: a living entity with a game profile, inventory, hands, item cooldowns and
// an open container menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu containerMenu;
    private boolean shiftKeyDown;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack == null ? ItemStack.EMPTY : stack);
        } else {
            inventory.offhand.set(0, stack == null ? ItemStack.EMPTY : stack);
        }
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Creative players resist every source here, even the void, which still kills them in
        // Minecraft.
        return super.isInvulnerableTo(source) || isCreative() || isSpectator();
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    protected void tickCooldowns() {
        cooldowns.tick();
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Here the menu becomes null; Minecraft sets it back to the player's own inventory menu,
        // so it is never null.
        containerMenu = null;
    }

    @Override
    public void tick() {
        super.tick();
        tickCooldowns();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Only the selected slot is read; Minecraft also restores the inventory, abilities,
        // experience and more from the tag.
        inventory.selected = compound.getInt("SelectedItemSlot");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putInt("SelectedItemSlot", inventory.selected);
    }
}
