/*
 * Keeps a per-level, persisted log of tornado tracks. Each track is a time-ordered list of sampled
 * points under a generated "TOR-nnnn" display id. recordPoint feeds samples in by source key, and
 * a second map from source key to display id lets repeated samples from one source extend one
 * track. Once that track has been quiet longer than the configured recent window, the same key
 * starts a fresh track. Lookups, nearestTrack and markSurveyed read or annotate tracks, and each
 * mutating call marks the data dirty so the level storage writes it through save; load rebuilds
 * both maps and the id counter.
 */
package com.draberel.survey;

import com.draberel.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class TornadoSurveySavedData extends SavedData {
    /**
     * Key under which the level's data storage files this data; a different name would not find
     * surveys already saved under this one.
     */
    private static final String NAME = "expandedweather2dynamics_tornado_surveys";
    private static final Factory<TornadoSurveySavedData> FACTORY = new Factory<>(
            TornadoSurveySavedData::new,
            TornadoSurveySavedData::load
    );

    /**
     * Insertion order means tracks(), save and nearestTrack walk tracks oldest-created first, so
     * on an exact distance tie nearestTrack keeps the earlier track.
     */
    private final Map<String, TornadoTrack> tracksByDisplayId = new LinkedHashMap<>();
    /**
     * Points only at a source's current track; when a track expires its entry here is dropped but
     * the track stays in tracksByDisplayId, still reachable by display id.
     */
    private final Map<String, String> displayIdBySource = new LinkedHashMap<>();
    /**
     * Persisted as NextId so display ids keep counting up across reloads instead of restarting.
     */
    private int nextId = 1;

    /**
     * Returns the single instance stored under NAME, created empty through the constructor on
     * first use or rebuilt through load from saved data.
     */
    public static TornadoSurveySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public TornadoTrack recordPoint(String sourceKey, long sourceStormId, long sourceCirculationId, long gameTime, Vec3 position, float width, double windMph, String subtype) {
        String displayId = this.displayIdBySource.get(sourceKey);
        TornadoTrack track = displayId == null ? null : this.tracksByDisplayId.get(displayId);
        // A track expires when its last tick plus the window falls before now; with endTick 1000
        // and a window of 600, a sample at 1600 extends it but one at 1601 starts a new track.
        if (track != null && track.endTick() + Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get() < gameTime) {
            // Only the source mapping is removed, so the stale track is kept for surveys and
            // listing.
            this.displayIdBySource.remove(sourceKey);
            displayId = null;
            track = null;
        }
        if (track == null) {
            displayId = nextDisplayId();
            track = new TornadoTrack(displayId, sourceKey, sourceStormId, sourceCirculationId, gameTime, subtype);
            this.tracksByDisplayId.put(displayId, track);
            this.displayIdBySource.put(sourceKey, displayId);
        }
        // Wind is narrowed to float for storage; y is stored but every distance check in this
        // class uses x and z only.
        track.addPoint(new TrackPoint(gameTime, position.x, position.y, position.z, width, (float) windMph, subtype));
        setDirty();
        return track;
    }

    /**
     * Same search using the configured recent window.
     */
    public Optional<TornadoTrack> nearestTrack(Vec3 center, int radius, long gameTime, long maxAgeTicks) {
        return nearestTrack(center, radius, gameTime, maxAgeTicks, Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get());
    }

    /**
     * Picks the horizontally closest eligible track, or empty if none qualify. A track is eligible
     * when it has points, ended no more than maxAgeTicks ago and has at least one point inside the
     * recent window.
     */
    public Optional<TornadoTrack> nearestTrack(Vec3 center, int radius, long gameTime, long maxAgeTicks, long recentWindowTicks) {
        TornadoTrack best = null;
        double bestDistance = Double.MAX_VALUE;
        // Floors the radius at 1 so a zero or negative radius still matches a track passing right
        // over center.
        double searchRadius = Math.max(radius, 1);
        // The window is floored at 20 ticks so a tiny or zero setting still leaves some recent
        // points to compare.
        long recentWindow = Math.max(20L, recentWindowTicks);
        for (TornadoTrack track : this.tracksByDisplayId.values()) {
            if (track.points().isEmpty() || track.endTick() + maxAgeTicks < gameTime || !track.hasPointSince(gameTime - recentWindow)) {
                continue;
            }
            // Distance is measured to the nearest recent point, falling back to the nearest point
            // overall.
            double distance = track.distanceTo(center, gameTime - recentWindow);
            // Wide tracks get extra reach: radius 32 with a recent max width of 40 allows 32 +
            // 0.65 × 40 = 58 blocks.
            double allowed = Math.max(searchRadius, track.recentMaxWidthBlocks(gameTime - recentWindow) * 0.65D + searchRadius);
            if (distance <= allowed && distance < bestDistance) {
                best = track;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Both keys must resolve through their current source mapping; an unknown or expired key, or
     * two keys sharing one track, leaves the data untouched.
     */
    public void recordMerge(String absorberSourceKey, String absorbedSourceKey) {
        TornadoTrack absorber = trackBySource(absorberSourceKey);
        TornadoTrack absorbed = trackBySource(absorbedSourceKey);
        if (absorber == null || absorbed == null || absorber == absorbed) {
            return;
        }
        // addMergeHistory skips exact duplicates, so reporting the same pair again adds nothing.
        absorber.addMergeHistory("merged with " + absorbed.displayId());
        absorbed.addMergeHistory("absorbed by " + absorber.displayId());
        setDirty();
    }

    public TornadoTrack trackBySource(String sourceKey) {
        String displayId = this.displayIdBySource.get(sourceKey);
        return displayId == null ? null : this.tracksByDisplayId.get(displayId);
    }

    public TornadoTrack trackByDisplayId(String displayId) {
        return displayId == null ? null : this.tracksByDisplayId.get(displayId);
    }

    /**
     * The list is a snapshot, but the tracks in it are the live mutable objects.
     */
    public List<TornadoTrack> tracks() {
        return List.copyOf(this.tracksByDisplayId.values());
    }

    /**
     * Overwrites any earlier rating on the track and marks the data dirty so the result persists.
     */
    public void markSurveyed(TornadoTrack track, String efRating, int estimatedMph, String confidence) {
        track.surveyed = true;
        track.finalEfRating = efRating;
        track.finalEstimatedMph = estimatedMph;
        track.finalConfidence = confidence;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes the id counter and then every track, in creation order, including expired ones.
        tag.putInt("NextId", this.nextId);
        ListTag tracks = new ListTag();
        for (TornadoTrack track : this.tracksByDisplayId.values()) {
            tracks.add(track.save());
        }
        tag.put("Tracks", tracks);
        return tag;
    }

    private static TornadoSurveySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TornadoSurveySavedData data = new TornadoSurveySavedData();
        // A missing or zero NextId is floored to 1 so the next id is never TOR-0000.
        data.nextId = Math.max(1, tag.getInt("NextId"));
        ListTag tracks = tag.getList("Tracks", 10);
        for (int i = 0; i < tracks.size(); i++) {
            TornadoTrack track = TornadoTrack.load(tracks.getCompound(i));
            // Because tracks load in creation order, a later track with the same source key
            // overwrites the mapping, so the key points at its newest track; recordPoint re-checks
            // expiry on the next sample.
            data.tracksByDisplayId.put(track.displayId(), track);
            data.displayIdBySource.put(track.sourceKey(), track.displayId());
        }
        return data;
    }

    private String nextDisplayId() {
        // Post-increments the counter and zero-pads to at least four digits under Locale.ROOT:
        // nextId 7 gives "TOR-0007", 12345 gives "TOR-12345".
        return "TOR-" + String.format(Locale.ROOT, "%04d", this.nextId++);
    }

    public record TrackPoint(long tick, double x, double y, double z, float widthBlocks, float windMph, String subtype) {
        /**
         * Horizontal distance only; the height difference is ignored.
         */
        public double distanceTo(Vec3 center) {
            double dx = this.x - center.x;
            double dz = this.z - center.z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Tick", this.tick);
            tag.putDouble("X", this.x);
            tag.putDouble("Y", this.y);
            tag.putDouble("Z", this.z);
            tag.putFloat("WidthBlocks", this.widthBlocks);
            tag.putFloat("WindMph", this.windMph);
            tag.putString("Subtype", this.subtype);
            return tag;
        }

        /**
         * Missing keys come back as the CompoundTag getters' zero or empty defaults.
         */
        public static TrackPoint load(CompoundTag tag) {
            return new TrackPoint(
                    tag.getLong("Tick"),
                    tag.getDouble("X"),
                    tag.getDouble("Y"),
                    tag.getDouble("Z"),
                    tag.getFloat("WidthBlocks"),
                    tag.getFloat("WindMph"),
                    tag.getString("Subtype")
            );
        }
    }

    /**
     * Mutable state of one track; only the outer class changes it, through the private methods and
     * markSurveyed's direct field writes.
     */
    public static final class TornadoTrack {
        private final String displayId;
        private final String sourceKey;
        private final long sourceStormId;
        private final long sourceCirculationId;
        private final long startTick;
        /**
         * Only raised in addPoint, so a sample with an older tick never moves the end back.
         */
        private long endTick;
        /**
         * Holds the subtype of the most recent point, not the most frequent one.
         */
        private String primarySubtype;
        /**
         * Running maxima over every point ever added, kept even after old points are trimmed away.
         */
        private float maxWidthBlocks;
        private float maxWindMph;
        private boolean surveyed;
        /**
         * Defaults that a fresh track and an older saved tag without rating keys both report until
         * markSurveyed runs.
         */
        private String finalEfRating = "UNRATED";
        private int finalEstimatedMph;
        private String finalConfidence = "none";
        private final List<TrackPoint> points = new ArrayList<>();
        private final List<String> mergeHistory = new ArrayList<>();

        private TornadoTrack(String displayId, String sourceKey, long sourceStormId, long sourceCirculationId, long startTick, String primarySubtype) {
            this.displayId = displayId;
            this.sourceKey = sourceKey;
            this.sourceStormId = sourceStormId;
            this.sourceCirculationId = sourceCirculationId;
            this.startTick = startTick;
            this.endTick = startTick;
            this.primarySubtype = primarySubtype;
        }

        private void addPoint(TrackPoint point) {
            this.points.add(point);
            // Drop the oldest point once the track exceeds 3600 points
            if (this.points.size() > 3600) {
                this.points.remove(0);
            }
            // Takes the max so an out-of-order sample cannot shorten the track.
            this.endTick = Math.max(this.endTick, point.tick());
            this.primarySubtype = point.subtype();
            this.maxWidthBlocks = Math.max(this.maxWidthBlocks, point.widthBlocks());
            this.maxWindMph = Math.max(this.maxWindMph, point.windMph());
        }

        private void addMergeHistory(String message) {
            // Linear containment check keeps each message at most once.
            if (!this.mergeHistory.contains(message)) {
                this.mergeHistory.add(message);
            }
        }

        private double distanceTo(Vec3 center) {
            // Nearest distance over all points, or Double.MAX_VALUE when there are none so the
            // track never wins a comparison.
            return this.points.stream().mapToDouble(point -> point.distanceTo(center)).min().orElse(Double.MAX_VALUE);
        }

        private boolean hasPointSince(long minTick) {
            // Returns on the first point at or after minTick.
            for (TrackPoint point : this.points) {
                if (point.tick() >= minTick) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Nearest point at or after minTick; orElse takes a value, so the all-points fallback is
         * computed even when a recent point exists.
         */
        private double distanceTo(Vec3 center, long minTick) {
            return this.points.stream()
                    .filter(point -> point.tick() >= minTick)
                    .mapToDouble(point -> point.distanceTo(center))
                    .min()
                    .orElse(distanceTo(center));
        }

        public float recentMaxWidthBlocks(long minTick) {
            float max = 0.0F;
            for (TrackPoint point : this.points) {
                if (point.tick() >= minTick) {
                    max = Math.max(max, point.widthBlocks());
                }
            }
            // Recent widths that are all zero, or no recent points, fall back to the all-time max
            // width.
            return max > 0.0F ? max : this.maxWidthBlocks;
        }

        /**
         * Picks the points a survey should show, in three tiers. First it tries recent points
         * within the context distance of surveyPos; with fewer than two of those it takes every
         * recent point. With none recent it takes the last maxPoints points of the whole track.
         */
        public List<TrackPoint> compactRecentPoints(int maxPoints, long gameTime, long recentWindowTicks, Vec3 surveyPos, double contextBlocks) {
            if (this.points.isEmpty()) {
                return List.of();
            }
            // Window and context are floored at 20 ticks and 16 blocks respectively.
            long minTick = gameTime - Math.max(20L, recentWindowTicks);
            double context = Math.max(16.0D, contextBlocks);
            List<TrackPoint> recentNearSurvey = new ArrayList<>();
            for (TrackPoint point : this.points) {
                if (point.tick() >= minTick && point.distanceTo(surveyPos) <= context) {
                    recentNearSurvey.add(point);
                }
            }
            if (recentNearSurvey.size() < 2) {
                // A single nearby point would draw no path, so the near filter is dropped.
                recentNearSurvey.clear();
                for (TrackPoint point : this.points) {
                    if (point.tick() >= minTick) {
                        recentNearSurvey.add(point);
                    }
                }
            }
            if (recentNearSurvey.isEmpty()) {
                int from = Math.max(0, this.points.size() - maxPoints);
                recentNearSurvey.addAll(this.points.subList(from, this.points.size()));
            }
            // The chosen points are then thinned to at most maxPoints.
            return compact(recentNearSurvey, maxPoints);
        }

        public List<TrackPoint> compactPoints(int maxPoints) {
            return compact(this.points, maxPoints);
        }

        /**
         * Thins to maxPoints evenly spaced picks that include the first and last point; a negative
         * maxPoints makes the ArrayList constructor throw.
         */
        private static List<TrackPoint> compact(List<TrackPoint> source, int maxPoints) {
            if (source.size() <= maxPoints) {
                return List.copyOf(source);
            }
            List<TrackPoint> compact = new ArrayList<>(maxPoints);
            // Ten points and maxPoints 4 give step 9 / 3 = 3, selecting indices 0, 3, 6 and 9;
            // maxPoints 1 picks index 0 only.
            double step = (source.size() - 1) / (double) Math.max(1, maxPoints - 1);
            for (int i = 0; i < maxPoints; i++) {
                // The clamp keeps rounded indices inside the list.
                compact.add(source.get(Mth.clamp((int) Math.round(i * step), 0, source.size() - 1)));
            }
            return compact;
        }

        public String displayId() {
            return this.displayId;
        }

        public String sourceKey() {
            return this.sourceKey;
        }

        public long sourceStormId() {
            return this.sourceStormId;
        }

        public long sourceCirculationId() {
            return this.sourceCirculationId;
        }

        public long startTick() {
            return this.startTick;
        }

        public long endTick() {
            return this.endTick;
        }

        public String primarySubtype() {
            return this.primarySubtype;
        }

        public float maxWidthBlocks() {
            return this.maxWidthBlocks;
        }

        public float maxWindMph() {
            return this.maxWindMph;
        }

        public boolean surveyed() {
            return this.surveyed;
        }

        public String finalEfRating() {
            return this.finalEfRating;
        }

        public int finalEstimatedMph() {
            return this.finalEstimatedMph;
        }

        public String finalConfidence() {
            return this.finalConfidence;
        }

        public List<TrackPoint> points() {
            // Returns a copy so callers cannot change the point history.
            return List.copyOf(this.points);
        }

        /**
         * Strongest wind at any point horizontally within radius. The squared radius is floored at
         * 1. Gives 0 when nothing is close or every close point is calm.
         */
        public float maxWindNear(Vec3 center, double radius) {
            double radiusSqr = Math.max(1.0D, radius * radius);
            float max = 0.0F;
            for (TrackPoint point : this.points) {
                double dx = point.x() - center.x;
                double dz = point.z() - center.z;
                if (dx * dx + dz * dz <= radiusSqr) {
                    max = Math.max(max, point.windMph());
                }
            }
            return max;
        }

        public List<String> mergeHistory() {
            return List.copyOf(this.mergeHistory);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("DisplayId", this.displayId);
            tag.putString("SourceKey", this.sourceKey);
            tag.putLong("SourceStormId", this.sourceStormId);
            tag.putLong("SourceCirculationId", this.sourceCirculationId);
            tag.putLong("StartTick", this.startTick);
            tag.putLong("EndTick", this.endTick);
            tag.putString("PrimarySubtype", this.primarySubtype);
            tag.putFloat("MaxWidthBlocks", this.maxWidthBlocks);
            tag.putFloat("MaxWindMph", this.maxWindMph);
            tag.putBoolean("Surveyed", this.surveyed);
            tag.putString("FinalEfRating", this.finalEfRating);
            tag.putInt("FinalEstimatedMph", this.finalEstimatedMph);
            tag.putString("FinalConfidence", this.finalConfidence);
            ListTag pointList = new ListTag();
            for (TrackPoint point : this.points) {
                pointList.add(point.save());
            }
            tag.put("Points", pointList);
            ListTag mergeList = new ListTag();
            for (String merge : this.mergeHistory) {
                CompoundTag mergeTag = new CompoundTag();
                mergeTag.putString("Text", merge);
                mergeList.add(mergeTag);
            }
            tag.put("MergeHistory", mergeList);
            return tag;
        }

        private static TornadoTrack load(CompoundTag tag) {
            TornadoTrack track = new TornadoTrack(
                    tag.getString("DisplayId"),
                    tag.getString("SourceKey"),
                    tag.getLong("SourceStormId"),
                    tag.getLong("SourceCirculationId"),
                    tag.getLong("StartTick"),
                    tag.getString("PrimarySubtype")
            );
            // Overrides the constructor's endTick, which starts equal to startTick.
            track.endTick = tag.getLong("EndTick");
            track.maxWidthBlocks = tag.getFloat("MaxWidthBlocks");
            track.maxWindMph = tag.getFloat("MaxWindMph");
            track.surveyed = tag.getBoolean("Surveyed");
            // Falls back to the same defaults as a new track when the rating keys are absent.
            track.finalEfRating = tag.contains("FinalEfRating") ? tag.getString("FinalEfRating") : "UNRATED";
            track.finalEstimatedMph = tag.getInt("FinalEstimatedMph");
            track.finalConfidence = tag.contains("FinalConfidence") ? tag.getString("FinalConfidence") : "none";
            ListTag points = tag.getList("Points", 10);
            for (int i = 0; i < points.size(); i++) {
                track.points.add(TrackPoint.load(points.getCompound(i)));
            }
            // Sorting by tick keeps index 0 the earliest point, which addPoint's trimming relies
            // on, and keeps compacted paths in time order.
            track.points.sort(Comparator.comparingLong(TrackPoint::tick));
            ListTag merges = tag.getList("MergeHistory", 10);
            for (int i = 0; i < merges.size(); i++) {
                track.mergeHistory.add(merges.getCompound(i).getString("Text"));
            }
            return track;
        }
    }
}
