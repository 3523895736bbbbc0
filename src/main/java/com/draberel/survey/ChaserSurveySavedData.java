/*
 * Keeps a per-world history of players' damage survey ratings in the level's saved data. `record`
 * drops any earlier entry for the same player and track, scores the new rating against the true EF
 * tier and a suggested wind speed, picks a badge from the player's stored scores, appends the
 * entry and marks the data dirty so the level saves it. `alreadySubmitted` applies the same
 * player-and-track match as that removal. `save` and `load` round-trip the list as a compound list
 * under "Entries", with each `Entry` writing and reading its own tag.
 */
package com.draberel.survey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ChaserSurveySavedData extends SavedData {
    private static final String NAME = "expandedweather2dynamics_chaser_surveys";
    /**
     * `computeIfAbsent` in `get` uses the no-argument constructor when the level has no stored
     * data under NAME and `load` when it does, so each level's data storage yields one instance.
     */
    private static final Factory<ChaserSurveySavedData> FACTORY = new Factory<>(ChaserSurveySavedData::new, ChaserSurveySavedData::load);
    private final List<Entry> entries = new ArrayList<>();

    public static ChaserSurveySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public Entry record(ServerPlayer player, String trackId, int ratedEf, int trueEf, int suggestedMph, List<DamageIndicator> indicators, long gameTime) {
        UUID uuid = player.getUUID();
        // Removing the old entry before `badgeFor` runs means a resubmitted track is not counted
        // twice: only the player's other tracks plus the new score feed the badge.
        entries.removeIf(entry -> entry.playerId().equals(uuid) && entry.trackId().equals(trackId));
        int accuracy = accuracy(ratedEf, trueEf, suggestedMph, indicators);
        Entry entry = new Entry(uuid, player.getGameProfile().getName(), trackId, ratedEf, trueEf, accuracy, gameTime, List.copyOf(indicators), badgeFor(uuid, accuracy));
        entries.add(entry);
        // Drop the oldest entry once the history is full.
        if (entries.size() > 2048) {
            // Because `record` always appends, index 0 holds the oldest surviving entry (loaded
            // entries keep their saved order), so this caps the history at 2048.
            entries.remove(0);
        }
        setDirty();
        return entry;
    }

    public boolean alreadySubmitted(ServerPlayer player, String trackId) {
        UUID uuid = player.getUUID();
        // Linear scan over the whole history, matching on both player UUID and track id.
        for (Entry entry : entries) {
            if (entry.playerId().equals(uuid) && entry.trackId().equals(trackId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before the new entry is added, so the latest score is counted through the starting
     * values and stored entries supply the rest; for example two stored entries at 92 plus a
     * latest 91 gives excellent = 3 and "Surveyor". Badges are tested from strongest to weakest,
     * and an empty string means no badge.
     */
    private String badgeFor(UUID playerId, int latestAccuracy) {
        int excellent = latestAccuracy >= 90 ? 1 : 0;
        int nearPerfect = latestAccuracy >= 95 ? 1 : 0;
        for (Entry entry : entries) {
            if (!entry.playerId().equals(playerId)) {
                continue;
            }
            if (entry.accuracy() >= 90) {
                excellent++;
            }
            if (entry.accuracy() >= 95) {
                nearPerfect++;
            }
        }
        if (nearPerfect >= 10) {
            return "Forensic Chaser";
        }
        if (excellent >= 3) {
            return "Surveyor";
        }
        if (latestAccuracy >= 95) {
            return "Sharp Survey";
        }
        return "";
    }

    /**
     * Example: rated 3, true 2, suggested 120 mph, 4 indicators gives tierPenalty 18, |120 − 111|
     * / 5 = 1, evidenceBonus 8, so 100 − 18 − 1 + 8 = 89; the result is clamped to 0..100, and a
     * suggestion of zero or less skips the speed penalty.
     */
    private static int accuracy(int ratedEf, int trueEf, int suggestedMph, List<DamageIndicator> indicators) {
        int tierPenalty = Math.abs(ratedEf - trueEf) * 18;
        int evidenceBonus = Math.min(10, indicators.size() * 2);
        int suggestionPenalty = suggestedMph <= 0 ? 0 : Math.min(18, Math.abs(suggestedMph - mphForEf(trueEf)) / 5);
        return Math.max(0, Math.min(100, 100 - tierPenalty - suggestionPenalty + evidenceBonus));
    }

    private static int mphForEf(int ef) {
        // Fixed reference speed per tier; any tier outside 1 to 5, including 0 or negative, falls
        // to the default.
        return switch (ef) {
            case 1 -> 86;
            case 2 -> 111;
            case 3 -> 136;
            case 4 -> 166;
            case 5 -> 201;
            default -> 65;
        };
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            list.add(entry.save());
        }
        tag.put("Entries", list);
        return tag;
    }

    private static ChaserSurveySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ChaserSurveySavedData data = new ChaserSurveySavedData();
        // Element type 10 selects compound tags, the form `Entry.save` produces.
        ListTag list = tag.getList("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            data.entries.add(Entry.load(list.getCompound(i)));
        }
        return data;
    }

    public record Entry(
            UUID playerId,
            String playerName,
            String trackId,
            int ratedEf,
            int trueEf,
            int accuracy,
            long gameTime,
            List<DamageIndicator> indicators,
            String badge
    ) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("PlayerId", playerId);
            // Null strings are written as empty strings, and indicators are stored by enum
            // constant name.
            tag.putString("PlayerName", playerName == null ? "" : playerName);
            tag.putString("TrackId", trackId == null ? "" : trackId);
            tag.putInt("RatedEf", ratedEf);
            tag.putInt("TrueEf", trueEf);
            tag.putInt("Accuracy", accuracy);
            tag.putLong("GameTime", gameTime);
            tag.putString("Badge", badge == null ? "" : badge);
            ListTag indicatorList = new ListTag();
            for (DamageIndicator indicator : indicators) {
                CompoundTag indicatorTag = new CompoundTag();
                indicatorTag.putString("Id", indicator.name());
                indicatorList.add(indicatorTag);
            }
            tag.put("Indicators", indicatorList);
            return tag;
        }

        private static Entry load(CompoundTag tag) {
            List<DamageIndicator> indicators = new ArrayList<>();
            ListTag indicatorList = tag.getList("Indicators", 10);
            for (int i = 0; i < indicatorList.size(); i++) {
                try {
                    // Ids are upper-cased with the root locale so lookup does not depend on the
                    // system locale, and names that match no constant throw and are dropped.
                    indicators.add(DamageIndicator.valueOf(indicatorList.getCompound(i).getString("Id").toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    // Unknown indicator ids are skipped.
                }
            }
            // Absent fields read back as the tag defaults, and the indicator list is wrapped with
            // `List.copyOf` like in `record`.
            return new Entry(tag.hasUUID("PlayerId") ? tag.getUUID("PlayerId") : new UUID(0L, 0L), tag.getString("PlayerName"), tag.getString("TrackId"), tag.getInt("RatedEf"), tag.getInt("TrueEf"), tag.getInt("Accuracy"), tag.getLong("GameTime"), List.copyOf(indicators), tag.getString("Badge"));
        }
    }
}
