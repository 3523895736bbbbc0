// Stand-in for Minecraft's ServerPlayer: the server's player. Messages, action bar, notify sounds, opened menus
// and advancements are recorded to host.HostOutput; permission level and game mode are set by the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import host.HostOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements;
    private int permissionLevel;
    private boolean creative;
    private boolean spectator;
    private int containerCounter;
    private byte[] lastMenuExtraData = new byte[0];
    private Component lastMenuTitle = Component.empty();
    private long cooldownClock = -1L;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    // host: a player by name, with vanilla's offline-mode UUID, standing at pos with the given permission level.
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, Vec3 pos, int permissionLevel) {
        this(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // ---- permissions, game mode ----
    @Override
    public int getPermissionLevel() { return permissionLevel; }

    // host:
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public boolean isCreative() { return creative; }

    @Override
    public boolean isSpectator() { return spectator; }

    // host: creative mode on/off (vanilla: setGameMode(GameType.CREATIVE)).
    public void setCreative(boolean creative) { this.creative = creative; }

    // host:
    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    // ---- what the player sees ----
    private String name() { return getGameProfile().getName(); }

    @Override
    public void sendSystemMessage(Component message) {
        HostOutput.add("chat", name() + ": " + message.getString());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        HostOutput.add(overlay ? "actionbar" : "chat", name() + ": " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostOutput.add("sound", sound.getLocation() + " at " + fmt(getX()) + " " + fmt(getY()) + " " + fmt(getZ())
                + " (to " + name() + ", volume " + volume + ", pitch " + pitch + ")");
    }

    private static String fmt(double v) { return String.format(java.util.Locale.ROOT, "%.1f", v); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** Cooldowns run on the level's clock: ticks the level made since the last look are applied first
     *  (the host does not tick players, whose tick vanilla drives from the connection). */
    @Override
    public ItemCooldowns getCooldowns() {
        ItemCooldowns cooldowns = super.getCooldowns();
        long now = level() == null ? cooldownClock : level().getGameTime();
        if (cooldownClock < 0 || now < cooldownClock) cooldownClock = now;
        for (; cooldownClock < now; cooldownClock++) cooldowns.tick();
        return cooldowns;
    }

    @Override
    protected void tickCooldowns() {
        getCooldowns();
    }

    // ---- menus ----
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    /** NeoForge's openMenu with extra data: creates the server menu, records the screen, keeps the extra bytes. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        ByteBuf backing = Unpooled.buffer();
        extraDataWriter.accept(new RegistryFriendlyByteBuf(backing, registryAccess()));
        byte[] bytes = new byte[backing.readableBytes()];
        backing.getBytes(backing.readerIndex(), bytes);
        lastMenuExtraData = bytes;
        lastMenuTitle = provider.getDisplayName();
        containerMenu = menu;
        ResourceLocation typeId = menu.getType() == null ? null : BuiltInRegistries.MENU.getKey(menu.getType());
        HostOutput.add("screen", name() + " opened " + (typeId == null ? menu.getClass().getSimpleName() : typeId.toString())
                + " \"" + provider.getDisplayName().getString() + "\" (container " + containerCounter + ")");
        return OptionalInt.of(containerCounter);
    }

    // host: the extra data the last openMenu wrote (what the client's IContainerFactory would read).
    public byte[] getLastMenuExtraData() { return lastMenuExtraData.clone(); }

    // host: the title the last openMenu sent (what the client's open-screen packet would carry).
    public Component getLastMenuTitle() { return lastMenuTitle; }

    @Override
    public void closeContainer() {
        if (containerMenu != null) HostOutput.add("screen", name() + " closed container " + containerMenu.containerId);
        super.closeContainer();
    }

    // ---- host actions, in the way ServerPlayerGameMode does them ----
    // host: right-click with the item in hand (not on a block).
    public InteractionResult useItemInHand(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.use(level(), this, hand);
        if (result.getObject() != stack) setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    // host: right-click on a block face: NeoForge's RightClickBlock event (a cancel ends the click with its result),
    // then the block's use (unless sneaking with an item), then the item's useOn.
    public InteractionResult useItemOnBlock(InteractionHand hand, BlockPos pos, Direction face) {
        ItemStack stack = getItemInHand(hand);
        Vec3 hitLoc = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5D, face.getStepY() * 0.5D, face.getStepZ() * 0.5D);
        BlockHitResult hit = new BlockHitResult(hitLoc, face, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean holding = !getMainHandItem().isEmpty() || !getOffhandItem().isEmpty();
        if (!(isSecondaryUseActive() && holding) && hand == InteractionHand.MAIN_HAND) {
            BlockState state = level().getBlockState(pos);
            InteractionResult blockResult = state.useWithoutItem(level(), this, hit);
            if (blockResult.consumesAction()) return blockResult;
        }
        if (stack.isEmpty() || getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(this, hand, hit));
    }

    // host: gives a stack into the main hand; what the hand held moves into the inventory.
    public boolean give(ItemStack stack) {
        ItemStack held = getMainHandItem();
        setItemInHand(InteractionHand.MAIN_HAND, stack);
        return held.isEmpty() || getInventory().add(held);
    }
}
