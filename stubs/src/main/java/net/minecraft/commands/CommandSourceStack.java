// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, facing which way, with which
// permission level; success/failure feedback goes to the source (a player's chat or the host console).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    // host: the server console at a position in a level (permission level 4), feedback to ("chat", "Server: ...").
    public static CommandSourceStack console(MinecraftServer server, ServerLevel level, Vec3 pos) {
        return new CommandSourceStack(CommandSource.HOST, pos, new Vec2(0.0F, 0.0F), level, 4, "Server",
                Component.literal("Server"), server, null);
    }

    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * allowLogging is ignored here, unlike Minecraft, which with it also relays the message to
     * operators when the source informs admins; there is no silent flag either.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    /**
     * The message goes out unstyled, unlike Minecraft, which colours failure feedback red.
     */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
