/*
 * Implements a handheld item that, on the server, samples a circle of ground around a clicked
 * block or the player's position for damage signs and reports an estimated EF rating.
 * completeSurvey checks the config switch, has survey fill a SurveyScan, then looks up a nearby
 * logged tornado track in TornadoSurveySavedData. When a track is found, resultForTrack merges the
 * track's logged peak wind with the scan, marks the track as surveyed and attaches nearby path
 * points. sendSurvey prints three chat lines and, for server players, sends the full result as a
 * network payload. Client-side calls never scan.
 */
package com.draberel.survey;

import com.draberel.Config;
import com.draberel.network.DamageSurveyResultPayload;
import com.draberel.network.NetworkSafety;
import com.draberel.weather.BlockGrabSafety;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class DamageSurveyorItem extends Item {
    /**
     * Debarked-tree indicators: stripped logs, wood, stems and hyphae. The match is by Block, so
     * every state of these blocks counts, whatever its axis.
     */
    private static final Set<Block> STRIPPED_LOGS = Set.of(
        Blocks.STRIPPED_OAK_LOG, Blocks.STRIPPED_SPRUCE_LOG, Blocks.STRIPPED_BIRCH_LOG,
        Blocks.STRIPPED_JUNGLE_LOG, Blocks.STRIPPED_ACACIA_LOG, Blocks.STRIPPED_DARK_OAK_LOG,
        Blocks.STRIPPED_MANGROVE_LOG, Blocks.STRIPPED_CHERRY_LOG, Blocks.STRIPPED_OAK_WOOD,
        Blocks.STRIPPED_SPRUCE_WOOD, Blocks.STRIPPED_BIRCH_WOOD, Blocks.STRIPPED_JUNGLE_WOOD,
        Blocks.STRIPPED_ACACIA_WOOD, Blocks.STRIPPED_DARK_OAK_WOOD, Blocks.STRIPPED_MANGROVE_WOOD,
        Blocks.STRIPPED_CHERRY_WOOD, Blocks.STRIPPED_CRIMSON_STEM, Blocks.STRIPPED_WARPED_STEM,
        Blocks.STRIPPED_CRIMSON_HYPHAE, Blocks.STRIPPED_WARPED_HYPHAE
    );

    public DamageSurveyorItem(Properties properties) {
        super(properties);
    }

    /**
     * On the client, or with no player, this returns SUCCESS without scanning. On the server it
     * surveys around the clicked block and returns CONSUME.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel serverLevel) || player == null) {
            return InteractionResult.SUCCESS;
        }
        DamageSurveyResult result = completeSurvey(serverLevel, context.getClickedPos());
        sendSurvey(player, result);
        return InteractionResult.CONSUME;
    }

    /**
     * Using the item in the air centres the survey on the player's own block position.
     * sidedSuccess yields success on the client and consume on the server.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        if (level instanceof ServerLevel serverLevel) {
            DamageSurveyResult result = completeSurvey(serverLevel, player.blockPosition());
            sendSurvey(player, result);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * When surveys are disabled, this returns a placeholder with zero counts, no track points and
     * both ticks set to the current game time.
     */
    private static DamageSurveyResult completeSurvey(ServerLevel level, BlockPos center) {
        if (!Config.SURVEYS_ENABLED.get()) {
            return new DamageSurveyResult("SURVEYS OFF", "No EF damage", 0, "disabled", 0, 0, 0, 0, 0.0F, 0.0F, level.getGameTime(), level.getGameTime(), center.getX() + 0.5, center.getZ() + 0.5, "", List.of());
        }
        // The same radius bounds both the ground scan and the distance searched for a logged
        // track.
        int radius = Config.SURVEY_RADIUS_BLOCKS.get();
        SurveyScan scan = survey(level, center, radius);
        TornadoSurveySavedData data = TornadoSurveySavedData.get(level);
        Vec3 surveyPos = Vec3.atCenterOf(center);
        // Prefer a logged tornado track near the survey point; otherwise report the ground scan alone.
        return data.nearestTrack(surveyPos, radius, level.getGameTime(), Config.SURVEY_MAX_TRACK_AGE_TICKS.get(), Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get())
            .map(track -> resultForTrack(data, track, scan, surveyPos, level.getGameTime()))
            .orElseGet(() -> new DamageSurveyResult("NO TRACK", scan.efLabel(), scan.estimatedMph, scan.confidence, scan.scouredSurfaceBlocks, scan.debarkedLogs, scan.damagedColumns, scan.pathWidthBlocks, 0.0F, 0.0F, level.getGameTime(), level.getGameTime(), surveyPos.x, surveyPos.z, "", List.of()));
    }

    /**
     * Visits every loaded column whose horizontal offset lies inside the circle (dx²+dz² ≤ r²).
     * For radius 2 that is 13 columns: 5 at dx=0, 3 each at dx=±1, and 1 each at dx=±2.
     */
    private static SurveyScan survey(ServerLevel level, BlockPos center, int radius) {
        SurveyScan result = new SurveyScan(radius);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radiusSqr = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSqr) continue;
                BlockPos column = center.offset(dx, 0, dz);
                if (!level.isLoaded(column)) {
                    continue;
                }
                // Columns with no usable surface are skipped entirely, so they add neither ground
                // nor tree hits.
                BlockPos surface = BlockGrabSafety.safeSurface(level, column, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                if (surface == null) continue;
                // The heightmap position is the first open block above the terrain, so the block
                // just below it is the ground that is tested for scouring.
                BlockPos ground = surface.below();
                if (level.isLoaded(ground)) {
                    result.recordGround(ground, level.getBlockState(ground));
                }
                // Scan a vertical band around the surface for stripped logs and leaves.
                for (int y = -4; y <= 14; y++) {
                    cursor.set(surface.getX(), surface.getY() + y, surface.getZ());
                    if (!level.isLoaded(cursor)) continue;
                    result.recordTree(cursor, level.getBlockState(cursor));
                }
            }
        }
        result.finish();
        return result;
    }

    /**
     * Uses the higher of the scan estimate and the rounded logged peak. For example, a scan of 111
     * and a logged 143.6 give 144, which is EF3. The merged rating is written back to the track
     * before up to 192 compacted points are turned into map points.
     */
    private static DamageSurveyResult resultForTrack(TornadoSurveySavedData data, TornadoSurveySavedData.TornadoTrack track, SurveyScan scan, Vec3 surveyPos, long gameTime) {
        int loggedMph = Math.round(track.maxWindMph());
        int estimatedMph = Math.max(scan.estimatedMph, loggedMph);
        String ef = efLabelFor(estimatedMph);
        String confidence = confidence(scan, track, loggedMph);
        data.markSurveyed(track, ef, estimatedMph, confidence);
        List<DamageSurveyResult.MapPoint> points = track.compactRecentPoints(192, gameTime, Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get(), surveyPos, Config.SURVEY_TRACK_CONTEXT_BLOCKS.get()).stream()
            .map(DamageSurveyResult.MapPoint::from)
            .collect(Collectors.toList());
        // Joins the merge history entries with commas; an empty history gives an empty string.
        String mergeSummary = String.join(", ", track.mergeHistory());
        return new DamageSurveyResult(track.displayId(), ef, estimatedMph, confidence, scan.scouredSurfaceBlocks, scan.debarkedLogs, scan.damagedColumns, scan.pathWidthBlocks, track.maxWidthBlocks(), track.maxWindMph(), track.startTick(), track.endTick(), surveyPos.x, surveyPos.z, mergeSummary, points);
    }

    /**
     * The headline line is coloured by EF label, the indicator line is gray and the disclaimer is
     * dark gray. The payload is sent only to ServerPlayer instances.
     */
    private static void sendSurvey(Player player, DamageSurveyResult result) {
        player.sendSystemMessage(Component.literal("Damage Survey " + result.tornadoId() + ": " + result.efRating() + " estimate, " + result.estimatedMph() + "+ mph, confidence " + result.confidence())
            .withStyle(colorFor(result.efRating())));
        player.sendSystemMessage(Component.literal("Indicators: scoured=" + result.scouredSurfaceBlocks() + ", debarked logs=" + result.debarkedLogs() + ", damaged columns=" + result.damagedColumns() + ", path width ~" + result.pathWidthBlocks() + " blocks (" + result.widthMiles() + " mi).")
            .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("In-game estimate only; official EF ratings require trained damage indicators and ground survey.")
            .withStyle(ChatFormatting.DARK_GRAY));
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkSafety.sendToPlayer(serverPlayer, new DamageSurveyResultPayload(result));
        }
    }

    private static boolean isScouredSurface(BlockState state) {
        return state.is(Blocks.DIRT_PATH) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
            || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)
            || state.is(Blocks.ICE);
    }

    private static boolean isDebarkedLog(BlockState state) {
        return STRIPPED_LOGS.contains(state.getBlock());
    }

    /**
     * Because && binds tighter than ||, the track route to "high" needs both at least 18 points
     * and at least 111 mph. A track with 20 points at 90 mph therefore falls through and reaches
     * "medium" by its point count.
     */
    private static String confidence(SurveyScan scan, TornadoSurveySavedData.TornadoTrack track, int loggedMph) {
        if (scan.damagedColumns >= 80 || scan.debarkedLogs >= 8 || track.points().size() >= 18 && loggedMph >= 111) return "high";
        if (scan.damagedColumns >= 25 || scan.debarkedLogs > 0 || track.points().size() >= 6) return "medium";
        return "low";
    }

    /**
     * Returns the band whose lower bound the value meets. EF5 requires strictly more than 200, so
     * exactly 200 gives EF4. Zero or negative gives "No EF damage".
     */
    private static String efLabelFor(int estimatedMph) {
        if (estimatedMph <= 0) return "No EF damage";
        if (estimatedMph > 200) return "EF5";
        if (estimatedMph >= 166) return "EF4";
        if (estimatedMph >= 136) return "EF3";
        if (estimatedMph >= 111) return "EF2";
        if (estimatedMph >= 86) return "EF1";
        return "EF0";
    }

    /**
     * Labels outside EF0–EF5, such as "No EF damage" or "SURVEYS OFF", fall to gray.
     */
    private static ChatFormatting colorFor(String efLabel) {
        return switch (efLabel) {
            case "EF5", "EF4" -> ChatFormatting.DARK_PURPLE;
            case "EF3" -> ChatFormatting.RED;
            case "EF2" -> ChatFormatting.GOLD;
            case "EF1" -> ChatFormatting.YELLOW;
            case "EF0" -> ChatFormatting.GREEN;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Mutable tally filled by survey. finish must run before pathWidthBlocks, estimatedMph or
     * confidence are read; until then they hold their initial values.
     */
    private static final class SurveyScan {
        private final int radius;
        private int scouredSurfaceBlocks;
        private int debarkedLogs;
        private int damagedColumns;
        /**
         * These extreme starting values mean the bounds are only meaningful once at least one
         * damage hit has been recorded, and finish checks for that.
         */
        private int minX = Integer.MAX_VALUE;
        private int maxX = Integer.MIN_VALUE;
        private int minZ = Integer.MAX_VALUE;
        private int maxZ = Integer.MIN_VALUE;
        private int pathWidthBlocks;
        private int estimatedMph;
        private String confidence = "low";

        private SurveyScan(int radius) {
            this.radius = radius;
        }

        private void recordGround(BlockPos pos, BlockState state) {
            if (isScouredSurface(state)) {
                scouredSurfaceBlocks++;
                recordDamageColumn(pos);
            }
        }

        private void recordTree(BlockPos pos, BlockState state) {
            if (isDebarkedLog(state)) {
                debarkedLogs++;
                recordDamageColumn(pos);
            } else if (state.is(BlockTags.LEAVES) && scouredSurfaceBlocks > radius) {
                recordDamageColumn(pos);
            }
        }

        private void recordDamageColumn(BlockPos pos) {
            damagedColumns++;
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        /**
         * With no damage hits, this reports zero width, zero mph and confidence "none".
         */
        private void finish() {
            if (damagedColumns <= 0) {
                pathWidthBlocks = 0;
                estimatedMph = 0;
                confidence = "none";
                return;
            }
            // Width is the larger of the two extents. Hits spanning x 10..29 and z 5..12 give
            // max(20, 8) = 20.
            pathWidthBlocks = Math.max(maxX - minX + 1, maxZ - minZ + 1);
            // The score only decides the EF1-versus-EF0 split. With 10 scoured blocks, no logs,
            // width 20 and radius 8, the width clamps to 16 and the score is 26. None of the
            // higher thresholds are met, so the result is 86.
            int score = scouredSurfaceBlocks + (debarkedLogs * 8) + Mth.clamp(pathWidthBlocks, 0, radius * 2);
            // Map damage indicators to the lower bound of an EF wind band.
            if (debarkedLogs >= 20 || scouredSurfaceBlocks >= 120 || pathWidthBlocks >= 80) {
                estimatedMph = 170;
            } else if (debarkedLogs >= 6 || scouredSurfaceBlocks >= 55 || pathWidthBlocks >= 48) {
                estimatedMph = 136;
            } else if (debarkedLogs > 0 || scouredSurfaceBlocks >= 24 || pathWidthBlocks >= 28) {
                estimatedMph = 111;
            } else if (score >= 18) {
                estimatedMph = 86;
            } else {
                estimatedMph = 65;
            }
            // These are the same damage thresholds that confidence() applies before it considers
            // the track. Here they decide the scan-only result used when no track is found.
            confidence = damagedColumns >= 80 || debarkedLogs >= 8 ? "high" : (damagedColumns >= 25 || debarkedLogs > 0 ? "medium" : "low");
        }

        /**
         * Labels from the scan's own estimate; it is used only when no track is found.
         */
        private String efLabel() {
            return DamageSurveyorItem.efLabelFor(estimatedMph);
        }
    }
}
