/*
 * Registers an operator-only /ewd command tree through Brigadier that either prints help or spawns
 * an addon weather event in front of whoever ran it. The public register entry point passes the
 * dispatcher to a private overload that builds the literals and the optional numeric arguments.
 * Each executes branch calls spawn and passes NaN for any argument the user left out. spawn maps
 * the typed word to a StormSubtype with parseType and rejects unknown and fire types. It then
 * offsets the position along the source's horizontal facing by a per-type distance, hands creation
 * to AddonWeatherEventService, and reports the resulting event's coordinates, wind and size.
 */
package com.draberel.command;

import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.AddonWeatherEventService;
import com.draberel.weather.StormSubtype;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EwdCommand {
    /**
     * Used only for tab completion; parseType also accepts aliases and fire names that are not
     * listed here, and spawn rejects the fire ones.
     */
    private static final String[] TYPE_SUGGESTIONS = {
            "dust_devil",
            "snow_devil",
            "gustnado",
            "landspout",
            "waterspout",
            "squall_line",
            "cyclone",
            "hurricane"
    };

    private EwdCommand() {
    }

    /**
     * Entry point for the NeoForge command registration event; all tree building happens in the
     * private overload.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Permission level 2 is required for every subcommand. Brigadier rejects windMph outside 0–250
     * and sizeBlocks outside 1–2000 before spawn runs. sizeBlocks is nested under windMph, so a
     * size cannot be given without a wind. A missing value is passed to spawn as NaN.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ewd")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("help")
                        .executes(EwdCommand::help))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(TYPE_SUGGESTIONS, builder))
                                .executes(context -> spawn(context, Double.NaN, Double.NaN))
                                .then(Commands.argument("windMph", DoubleArgumentType.doubleArg(0.0, 250.0))
                                        .executes(context -> spawn(context,
                                                DoubleArgumentType.getDouble(context, "windMph"),
                                                Double.NaN))
                                        .then(Commands.argument("sizeBlocks", DoubleArgumentType.doubleArg(1.0, 2000.0))
                                                .executes(context -> spawn(context,
                                                        DoubleArgumentType.getDouble(context, "windMph"),
                                                        DoubleArgumentType.getDouble(context, "sizeBlocks"))))))));
    }

    private static int help(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Passing false keeps this help text from being echoed to other operators.
        source.sendSuccess(() -> Component.literal("EWD commands: /ewd spawn <dust_devil|snow_devil|gustnado|landspout|waterspout|squall_line|cyclone|hurricane> [windMph] [sizeBlocks]")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Returns 1 on success and 0 on any failure, which Brigadier reports as the command's result
     * count.
     */
    private static int spawn(CommandContext<CommandSourceStack> context, double windMph, double sizeBlocks) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        StormSubtype type = parseType(StringArgumentType.getString(context, "type"));
        if (type == null) {
            source.sendFailure(Component.literal("Unknown or disabled EWD weather type. Try: dust_devil, snow_devil, gustnado, landspout, waterspout, squall_line, cyclone, hurricane."));
            return 0;
        }
        // Aliases such as "fire", "wildfire" or "pyrocb" still parse to these three subtypes, so
        // they need their own rejection here with a separate message.
        if (type == StormSubtype.WILDFIRE || type == StormSubtype.FIRE_WHIRL || type == StormSubtype.FLAMMAGENITUS) {
            source.sendFailure(Component.literal("Fire weather is currently disabled."));
            return 0;
        }

        Vec3 forward = horizontalForward(source);
        Vec3 spawnPos = source.getPosition().add(forward.scale(spawnOffset(type)));
        // windMph and sizeBlocks may still be NaN at this point; a null result is treated as a
        // failed spawn.
        AddonWeatherEvent event = AddonWeatherEventService.spawnCommandEvent(level, type, spawnPos, forward, windMph, sizeBlocks);
        if (event == null) {
            source.sendFailure(Component.literal("Could not spawn " + type.label() + "."));
            return 0;
        }

        // The message reads its values from the returned event rather than from the arguments, so
        // it shows what the service actually produced; true broadcasts it to other operators.
        source.sendSuccess(() -> Component.literal("Spawned " + event.type().label()
                + " #" + event.id()
                + " at " + blockCoords(event.position())
                + " | wind " + Math.round(event.maxWindMph()) + " mph"
                + " | " + sizeLabel(event)).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Lowercases with Locale.ROOT and turns hyphens into underscores, so "Dust-Devil" matches
     * "dust_devil"; any unmatched word yields null.
     */
    private static StormSubtype parseType(String raw) {
        String type = raw.toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (type) {
            case "dust", "dustdevil", "dust_devil" -> StormSubtype.DUST_DEVIL;
            case "snow", "snowdevil", "snow_devil" -> StormSubtype.SNOW_DEVIL;
            case "gust", "gustnado", "gustnadoe" -> StormSubtype.GUSTNADO;
            case "fire", "firewhirl", "fire_whirl", "firenado" -> StormSubtype.FIRE_WHIRL;
            case "land", "landspout" -> StormSubtype.LANDSPOUT;
            case "water", "spout", "waterspout" -> StormSubtype.WATERSPOUT;
            case "squall", "squall_line", "qlcs", "line" -> StormSubtype.SQUALL_LINE;
            case "wildfire", "wild_fire", "brushfire" -> StormSubtype.WILDFIRE;
            case "flammagenitus", "pyrocumulus", "pyrocb", "pyrocumulonimbus" -> StormSubtype.FLAMMAGENITUS;
            case "hurricane" -> StormSubtype.HURRICANE;
            case "cyclone", "tropical_cyclone" -> StormSubtype.CYCLONE;
            default -> null;
        };
    }

    /**
     * Turns yaw into an XZ direction in which yaw 0 faces +Z; for example, yaw 90 gives roughly
     * (-1, 0, 0), facing -X. The result falls back to +X when its horizontal length is near zero.
     */
    private static Vec3 horizontalForward(CommandSourceStack source) {
        float yaw = source.getRotation().y;
        double radians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
        return forward.horizontalDistanceSqr() < 0.00001D ? new Vec3(1.0D, 0.0D, 0.0D) : forward.normalize();
    }

    /**
     * Number of blocks ahead of the source at which the event is placed, larger for bigger
     * systems: a hurricane 180 blocks ahead, anything unlisted such as a dust devil 18.
     */
    private static double spawnOffset(StormSubtype type) {
        return switch (type) {
            case HURRICANE, CYCLONE -> 180.0D;
            case SQUALL_LINE -> 96.0D;
            case WILDFIRE, FLAMMAGENITUS -> 64.0D;
            case WATERSPOUT, LANDSPOUT -> 28.0D;
            default -> 18.0D;
        };
    }

    /**
     * Line events that have both endpoints report their endpoint distance; any other event reports
     * its diameter, so a radius of 12.4 gives "25 block width".
     */
    private static String sizeLabel(AddonWeatherEvent event) {
        if (event.isLine() && event.lineStart() != null && event.lineEnd() != null) {
            return Math.round(event.lineStart().distanceTo(event.lineEnd())) + " block line";
        }
        return Math.round(event.radius() * 2.0F) + " block width";
    }

    /**
     * Flooring maps negative coordinates to the block that contains them, so -0.5 becomes -1,
     * where a plain cast would give 0.
     */
    private static String blockCoords(Vec3 position) {
        return (int) Math.floor(position.x) + " " + (int) Math.floor(position.y) + " " + (int) Math.floor(position.z);
    }
}
