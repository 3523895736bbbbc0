/*
 * Derives large-scale low-pressure systems from the Weather2 storm list of each dimension and
 * publishes them. On every scan, live organized storms are weighted by severity, greedily grouped
 * into clusters, and turned into at most eight snapshots sorted by intensity. These are stored in
 * SYSTEMS and sent to the level's players. FrontService reads the stored list through
 * lowSnapshots, so fronts follow whatever the latest scan produced.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.network.LowPressureSyncPayload;
import com.draberel.network.LowPressureSyncPayload.LowPressureSnapshot;
import com.draberel.network.NetworkSafety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class LowPressureService {
    /**
     * Each entry is replaced wholesale on every scan with a list built by List.of or toList.
     */
    private static final Map<ResourceKey<Level>, List<LowPressureSnapshot>> SYSTEMS = new HashMap<>();

    private LowPressureService() {
    }

    public static void tick(ServerLevel level) {
        if (!Config.LOW_PRESSURE_ENABLED.get()) {
            SYSTEMS.remove(level.dimension());
            return;
        }
        // Scans run at most once every 20 ticks, whatever the configured value.
        int interval = Math.max(20, Config.LOW_PRESSURE_SCAN_INTERVAL_TICKS.get());
        if (level.getGameTime() % interval != 0L) {
            return;
        }
        List<LowPressureSnapshot> systems = derive(level);
        // An empty result is also stored and sent, which replaces any earlier systems.
        SYSTEMS.put(level.dimension(), systems);
        LowPressureSyncPayload payload = new LowPressureSyncPayload(systems);
        for (ServerPlayer player : level.players()) {
            NetworkSafety.sendToPlayer(player, payload);
        }
    }

    public static List<LowPressureSnapshot> active(ServerLevel level) {
        return SYSTEMS.getOrDefault(level.dimension(), List.of());
    }

    public static List<LowPressureSnapshot> lowSnapshots(ServerLevel level) {
        return active(level);
    }

    private static List<LowPressureSnapshot> derive(ServerLevel level) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return List.of();
        }
        List<Cell> cells = new ArrayList<>();
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead) {
                continue;
            }
            if (DynamicStormController.isAbsorbedOrDecaying(storm) || !isOrganizedCell(storm)) {
                continue;
            }
            cells.add(new Cell(storm, severityWeight(storm)));
        }

        int minStorms = Config.LOW_PRESSURE_MIN_STORMS.get();
        // A single cell with a weight of 5.8 or more overrides the storm-count minimum. For
        // example, a vortex (3.2) plus a rotation strength of 0.8 (1.76) gives 1 + 3.2 + 1.76 =
        // 5.96.
        boolean intenseSingleCell = cells.stream().anyMatch(cell -> cell.weight() >= 5.8);
        if (cells.size() < minStorms && !intenseSingleCell) {
            return List.of();
        }

        List<Cluster> clusters = new ArrayList<>();
        // Cells are taken strongest first, and each one joins the nearest cluster whose weighted
        // center is within 1425 blocks, or else starts a new cluster. Because centers shift as
        // cells join, the processing order changes the result.
        for (Cell cell : cells.stream().sorted(Comparator.comparingDouble(Cell::weight).reversed()).toList()) {
            Cluster best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Cluster cluster : clusters) {
                double distance = cluster.distanceTo(cell.storm().pos);
                if (distance < 1425.0 && distance < bestDistance) {
                    best = cluster;
                    bestDistance = distance;
                }
            }
            if (best == null) {
                best = new Cluster();
                clusters.add(best);
            }
            best.add(cell);
        }

        List<LowPressureSnapshot> snapshots = new ArrayList<>();
        for (Cluster cluster : clusters) {
            // Each cluster must pass the same test on its own: enough storms, or a combined weight
            // of at least 5.8.
            if (cluster.cells.size() < minStorms && cluster.sumWeight < 5.8) {
                continue;
            }
            snapshots.add(cluster.toSnapshot(level.getGameTime()));
        }
        snapshots.sort(Comparator.comparingDouble(LowPressureSnapshot::intensity).reversed());
        // Only the eight most intense systems are kept.
        return snapshots.stream().limit(8).toList();
    }

    private static boolean isOrganizedCell(StormObject storm) {
        return storm.levelCurIntensityStage >= StormObject.STATE_THUNDER
                || storm.isPrecipitating()
                || storm.attrib_precipitation
                || DynamicStormController.isDynamicVortex(storm);
    }

    /**
     * The weight is 1 + 0.62 per stage above normal + 3.2 for a dynamic vortex + 1.4 at hail stage
     * or higher + 2.2 times the stronger of the mesocyclone and wall-cloud rotation. For example,
     * two stages above normal with no other features gives 2.24.
     */
    private static double severityWeight(StormObject storm) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double stage = Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_NORMAL);
        double tornado = DynamicStormController.isDynamicVortex(storm) ? 3.2 : 0.0;
        double hail = storm.levelCurIntensityStage >= StormObject.STATE_HAIL ? 1.4 : 0.0;
        double meso = Math.max(state.mesocycloneStrength(), state.wallCloudRotationStrength()) * 2.2;
        return 1.0 + stage * 0.62 + tornado + hail + meso;
    }

    private record Cell(StormObject storm, double weight) {
    }

    /**
     * The x, z and motion fields hold weight-scaled sums, which become positions and velocities
     * only when divided by sumWeight.
     */
    private static final class Cluster {
        private final List<Cell> cells = new ArrayList<>();
        private double sumWeight;
        private double x;
        private double z;
        private double motionX;
        private double motionZ;

        private void add(Cell cell) {
            // The 0.1 floor keeps every cell's weight positive in the running sums.
            double weight = Math.max(0.1, cell.weight());
            this.cells.add(cell);
            this.sumWeight += weight;
            this.x += cell.storm().pos.x * weight;
            this.z += cell.storm().pos.z * weight;
            // A storm without motion still adds its weight, which pulls the averaged motion toward
            // zero.
            if (cell.storm().motion != null) {
                this.motionX += cell.storm().motion.x * weight;
                this.motionZ += cell.storm().motion.z * weight;
            }
        }

        private double centerX() {
            return this.sumWeight <= 0.0 ? 0.0 : this.x / this.sumWeight;
        }

        private double centerZ() {
            return this.sumWeight <= 0.0 ? 0.0 : this.z / this.sumWeight;
        }

        private double distanceTo(Vec3 pos) {
            double dx = centerX() - pos.x;
            double dz = centerZ() - pos.z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        /**
         * The radius starts at 560 and grows to the farthest storm's distance plus max(220, size ×
         * 1.35), then is clamped to 520..2600. Intensity is the mean weight over 5.6 plus 0.12 per
         * cell; for example, three cells with a total weight of 9 give 0.536 + 0.36 = 0.896.
         */
        private LowPressureSnapshot toSnapshot(long gameTime) {
            double centerX = centerX();
            double centerZ = centerZ();
            double radius = 560.0;
            double maxStage = 0.0;
            for (Cell cell : this.cells) {
                double dx = cell.storm().pos.x - centerX;
                double dz = cell.storm().pos.z - centerZ;
                radius = Math.max(radius, Math.sqrt(dx * dx + dz * dz) + Math.max(220.0, cell.storm().getSize() * 1.35));
                maxStage = Math.max(maxStage, cell.storm().levelCurIntensityStage);
            }
            float intensity = Mth.clamp((float) (this.sumWeight / Math.max(1, this.cells.size()) / 5.6
                    + this.cells.size() * 0.12), 0.0F, 1.0F);
            // Either a high intensity or a stage of STATE_STAGE1 or above gives "Cyclone Low";
            // otherwise hail stage or an intensity of at least 0.62 gives "Deep Low".
            String label = intensity >= 0.82F || maxStage >= StormObject.STATE_STAGE1
                    ? "Cyclone Low"
                    : maxStage >= StormObject.STATE_HAIL || intensity >= 0.62F ? "Deep Low" : "Low";
            // The id is that of the cluster's first (strongest) storm, so the same cluster keeps
            // its id, and its fronts, from scan to scan.
            long id = this.cells.get(0).storm().ID;
            return new LowPressureSnapshot(id, centerX, centerZ, (float) Mth.clamp(radius, 520.0, 2600.0),
                    intensity, this.sumWeight <= 0.0 ? 0.0 : this.motionX / this.sumWeight,
                    this.sumWeight <= 0.0 ? 0.0 : this.motionZ / this.sumWeight, label);
        }
    }
}
