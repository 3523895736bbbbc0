/*
 * Lets a player submit a tornado damage survey to the server and have it scored. The client sends
 * a track id, a survey position, its EF rating, a suggested wind speed and a set of damage
 * indicators. The constructor bounds all of these, so decoded packets are normalized too. handle
 * moves the work onto the server thread and calls submit, which checks the track, the player's
 * position and earlier submissions before it records the entry and replies in chat.
 */
package com.draberel.network;

import com.draberel.Config;
import com.draberel.survey.ChaserSurveySavedData;
import com.draberel.survey.DamageIndicator;
import com.draberel.survey.TornadoSurveySavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundSubmitSurveyPacket(String trackId, BlockPos surveyPos, int ratedEf, int suggestedMph,
                                            List<DamageIndicator> indicators) implements CustomPacketPayload {
    public static final Type<ServerboundSubmitSurveyPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "submit_survey"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSubmitSurveyPacket> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            ServerboundSubmitSurveyPacket::read
    );

    public ServerboundSubmitSurveyPacket {
        // Keeps at most the first 32 characters, matching the limit that write passes to writeUtf.
        trackId = trackId == null ? "" : trackId.substring(0, Math.min(32, trackId.length()));
        surveyPos = surveyPos == null ? BlockPos.ZERO : surveyPos;
        // The claimed EF is clamped to 0 through 5, so EF7 is stored as EF5; negative speeds
        // become 0.
        ratedEf = Mth.clamp(ratedEf, 0, 5);
        suggestedMph = Math.max(0, suggestedMph);
        indicators = copyIndicators(indicators);
    }

    public static void handle(ServerboundSubmitSurveyPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Submission runs only for a server player in a server level; any other sender is
            // dropped without a reply.
            if (contextPlayer instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
                payload.submit(player, level);
            }
        });
    }

    private void submit(ServerPlayer player, ServerLevel level) {
        // Each rejection below sends a gray chat message and returns before anything is recorded.
        if (!Config.SURVEYS_ENABLED.get() || trackId.isBlank() || trackId.equals("NO TRACK")) {
            player.sendSystemMessage(Component.literal("Survey submission rejected: no recent tornado track is selected.").withStyle(ChatFormatting.GRAY));
            return;
        }
        TornadoSurveySavedData.TornadoTrack track = TornadoSurveySavedData.get(level).trackByDisplayId(trackId);
        if (track == null) {
            player.sendSystemMessage(Component.literal("Survey submission rejected: track " + trackId + " is no longer available.").withStyle(ChatFormatting.GRAY));
            return;
        }

        Vec3 surveyCenter = Vec3.atCenterOf(surveyPos);
        // The search distance is the larger of twice the survey radius and the track's recent
        // maximum width plus 96. For example, a radius of 48 gives 96 and a recent width of 60
        // gives 156, so 156 blocks is used.
        double maxDistance = Math.max((double) Config.SURVEY_RADIUS_BLOCKS.get() * 2.0D,
                track.recentMaxWidthBlocks(level.getGameTime() - Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get()) + 96.0D);
        // The player must stand within 128 blocks of the surveyed block's center, and the track
        // must have recorded wind above zero within the search distance.
        if (player.position().distanceTo(surveyCenter) > 128.0D || track.maxWindNear(surveyCenter, maxDistance) <= 0.0F) {
            player.sendSystemMessage(Component.literal("Survey submission rejected: stand near the surveyed damage path.").withStyle(ChatFormatting.GRAY));
            return;
        }

        ChaserSurveySavedData chaserData = ChaserSurveySavedData.get(level);
        // Checked before record, so a repeat submission for the same track id gets a reply without
        // storing a new entry.
        if (chaserData.alreadySubmitted(player, trackId)) {
            player.sendSystemMessage(Component.literal("Survey submission ignored: you already filed a rating for " + trackId + ".").withStyle(ChatFormatting.GRAY));
            return;
        }

        // The true rating is taken from the peak wind recorded near the survey point. The client's
        // ratedEf is only compared against it.
        int trueEf = efTierFor(track.maxWindNear(surveyCenter, maxDistance));
        ChaserSurveySavedData.Entry entry = chaserData.record(
                player,
                trackId,
                ratedEf,
                trueEf,
                suggestedMph,
                indicators,
                level.getGameTime()
        );
        // An accuracy of 90 or more shows green, from 70 up to 90 shows yellow, and anything lower
        // shows red.
        ChatFormatting color = entry.accuracy() >= 90 ? ChatFormatting.GREEN : entry.accuracy() >= 70 ? ChatFormatting.YELLOW : ChatFormatting.RED;
        player.sendSystemMessage(Component.literal("Survey filed for " + trackId + ": rated EF" + ratedEf + ", true profile EF" + trueEf + ", accuracy " + entry.accuracy() + "%.").withStyle(color));
        if (!entry.badge().isBlank()) {
            player.sendSystemMessage(Component.literal("Chaser badge: " + entry.badge()).withStyle(ChatFormatting.AQUA));
        }
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(trackId, 32);
        buf.writeBlockPos(surveyPos);
        buf.writeVarInt(ratedEf);
        buf.writeVarInt(suggestedMph);
        buf.writeVarInt(indicators.size());
        for (DamageIndicator indicator : indicators) {
            buf.writeEnum(indicator);
        }
    }

    private static ServerboundSubmitSurveyPacket read(RegistryFriendlyByteBuf buf) {
        String trackId = buf.readUtf(32);
        BlockPos pos = buf.readBlockPos();
        int ratedEf = buf.readVarInt();
        int suggestedMph = buf.readVarInt();
        // The indicator count is capped at 32. The constructor then removes duplicates, so the
        // final list can be shorter.
        int count = Math.min(32, buf.readVarInt());
        List<DamageIndicator> indicators = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            indicators.add(buf.readEnum(DamageIndicator.class));
        }
        return new ServerboundSubmitSurveyPacket(trackId, pos, ratedEf, suggestedMph, indicators);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static List<DamageIndicator> copyIndicators(List<DamageIndicator> source) {
        // Nulls and duplicates are removed before the 32-entry limit, so up to 32 distinct
        // indicators remain in their original order.
        return source == null || source.isEmpty() ? List.of() : source.stream()
                .filter(indicator -> indicator != null)
                .distinct()
                .limit(32)
                .toList();
    }

    // Maps a peak wind speed in mph to its EF rating.
    private static int efTierFor(double mph) {
        // The top tier needs strictly more than 200 mph, so exactly 200 is EF4. The other tiers
        // use inclusive lower bounds, so 150 mph, which is at least 136 and below 166, gives EF3.
        if (mph > 200.0) {
            return 5;
        }
        if (mph >= 166.0) {
            return 4;
        }
        if (mph >= 136.0) {
            return 3;
        }
        if (mph >= 111.0) {
            return 2;
        }
        if (mph >= 86.0) {
            return 1;
        }
        return 0;
    }
}
