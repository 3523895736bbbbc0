/*
 * Drives the client-side weather visuals and delayed thunder from the client tick. onClientTick
 * resets shared state when no world is loaded, plays queued thunder and opens damage survey
 * results. With visuals on, it then spawns particles for addon weather events, supercell
 * structures near the player, a sky tint toward the nearest storm, and debris, sub-vortex,
 * condensation and stick effects for each nearby dynamic vortex. Particles go through
 * spawnWeather2Particle, which builds an extended-renderer EntityRotFX or returns false so the
 * caller can add a vanilla particle instead. Three static counters, zeroed at the start of each
 * visual pass, cap stick debris, tornado debris cloud and supercell structure particles across all
 * storms in one tick, so spawn order decides which effects survive a full budget; static maps
 * keyed by storm ID carry condensation ring timing between ticks.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.survey.ClientDamageSurveyStore;
import com.draberel.survey.DamageSurveyResult;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.ClientAddonWeatherEventStore;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.entity.EntityRotFX;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import weather2.ClientTickHandler;
import weather2.config.ConfigMisc;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class ClientWeatherEffects {
    /**
     * Wind weight given to particles whose caller passes zero or less. effectiveWindWeight swaps
     * this value in, so spawnSubVortexCloudParticle, which passes 0.0f, ends up with this weight
     * rather than zero.
     */
    private static final float LOCAL_PARTICLE_WIND_WEIGHT = 9999.0f;
    /**
     * Thunder sounds waiting on their distance delay. scheduleThunder appends, tickPendingThunder
     * counts each entry down once per unpaused tick and removes it after playing, and the no-level
     * branch of onClientTick empties the list.
     */
    private static final List<PendingThunder> PENDING_THUNDER = new ArrayList<>();
    /**
     * Smoothed rain strength that smoothSky eases toward its target. It persists across ticks, is
     * written into the level only in shader compatibility mode, and is reset to zero when no level
     * is loaded.
     */
    private static float visualRain;
    /**
     * Thunder counterpart of visualRain, eased, drained and reset the same way.
     */
    private static float visualThunder;
    /**
     * Game time of the last sky update, used to throttle smoothSky to one update per
     * MIN_SKY_UPDATE_TICKS. Starting at -1000 makes the first check see a gap of at least 1000
     * ticks, so the first call goes through for any configured interval up to that.
     */
    private static long lastSkyUpdateTick = -1000L;
    /**
     * Stick debris spawned in the current tick, compared against MAX_STICK_DEBRIS_PER_TICK by
     * shouldSpawnStickDebris and spawnStickDebris.
     */
    private static int stickDebrisSpawnedThisTick;
    /**
     * Debris cloud particles spawned in the current tick across every vortex. The debris cloud,
     * sub-vortex, ring, condensation and horizontal dust helpers all stop once it reaches
     * TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.
     */
    private static int debrisCloudSpawnedThisTick;
    /**
     * Supercell structure particles spawned in the current tick; spawnStructureParticle drops new
     * ones once SUPERCELL_STRUCTURE_MAX_PARTICLES_PER_TICK is reached. Most squall line bands and
     * the tropical cyclone and flammagenitus particles draw from this same budget.
     */
    private static int structureParticlesSpawnedThisTick;
    /**
     * Per storm ID, the game time a condensation ring started. An entry exists only while that
     * storm's ring is playing.
     */
    private static final Map<Long, Long> CONDENSATION_RING_START_TICKS = new HashMap<>();
    /**
     * Per storm ID, the game time a condensation ring finished. While present it blocks a new ring
     * for that storm, until cleanupCondensationTracking expires it after 120 ticks or the approach
     * drops below 0.42.
     */
    private static final Map<Long, Long> CONDENSATION_RING_COMPLETED_TICKS = new HashMap<>();
    /**
     * Per storm ID, the last funnel approach value seen by condensationRingIntensity. It survives
     * between ticks only while the storm also has a start or completed entry.
     */
    private static final Map<Long, Float> LAST_TORNADO_APPROACH = new HashMap<>();

    /**
     * Static-only holder; nothing creates instances.
     */
    private ClientWeatherEffects() {}

    /**
     * Runs once per client tick after the game's own tick. The early branches decide how much of
     * the pipeline runs: no level clears everything, pause freezes everything including queued
     * thunder, and disabled visuals still let thunder and survey screens through.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or player every piece of cross-tick state is dropped, so a later level
        // starts with no queued thunder, zero sky values and an unthrottled first sky update.
        if (minecraft.level == null || minecraft.player == null) {
            PENDING_THUNDER.clear();
            visualRain = 0.0f;
            visualThunder = 0.0f;
            lastSkyUpdateTick = -1000L;
            SatelliteTornadoFunnelRenderer.clear();
            AddonVortexParticleRenderer.clear();
            CONDENSATION_RING_START_TICKS.clear();
            CONDENSATION_RING_COMPLETED_TICKS.clear();
            LAST_TORNADO_APPROACH.clear();
            return;
        }
        // Returning here also skips tickPendingThunder, so queued thunder delays do not count down
        // while the game is paused.
        if (minecraft.isPaused()) {
            return;
        }
        // Thunder and the damage survey run before the visuals gate, so both keep working with
        // VISUALS_ENABLED off.
        tickPendingThunder(minecraft);
        DamageSurveyResult surveyResult = ClientDamageSurveyStore.consume();
        // A non-null survey result opens DamageSurveyScreen only when SURVEY_OPEN_GUI_ON_SURVEY is
        // set.
        if (surveyResult != null && Config.SURVEY_OPEN_GUI_ON_SURVEY.get()) {
            minecraft.setScreen(new DamageSurveyScreen(surveyResult));
        }
        // With visuals off the renderers and condensation maps are cleared, but visualRain and
        // visualThunder stay as they were because smoothSky is never reached.
        if (!Config.VISUALS_ENABLED.get()) {
            SatelliteTornadoFunnelRenderer.clear();
            AddonVortexParticleRenderer.clear();
            CONDENSATION_RING_START_TICKS.clear();
            CONDENSATION_RING_COMPLETED_TICKS.clear();
            LAST_TORNADO_APPROACH.clear();
            return;
        }
        // Budgets are zeroed only past the visuals gate. From here every spawn helper in this tick
        // shares them, so storms and effects handled earlier can use up what later ones would get.
        stickDebrisSpawnedThisTick = 0;
        debrisCloudSpawnedThisTick = 0;
        structureParticlesSpawnedThisTick = 0;
        // The addon event store is advanced to the current game time before its events are read
        // for particles, and the vortex particle renderer is cleaned up afterwards with the same
        // time.
        ClientAddonWeatherEventStore.tick(minecraft.level.getGameTime());
        spawnAddonWeatherEvents(minecraft.level, minecraft.player.position());
        AddonVortexParticleRenderer.cleanup(minecraft.level.getGameTime());
        WeatherManagerClient manager = ClientTickHandler.weatherManager;
        // Without the weather2 client manager no storms can be read. Addon events above have still
        // spawned, and only the satellite funnel renderer is cleared.
        if (manager == null) {
            SatelliteTornadoFunnelRenderer.clear();
            return;
        }
        // Supercell structures are spawned for every storm within their own render range, apart
        // from the closest-storm sky logic below.
        spawnSupercellStructures(minecraft.level, manager, minecraft.player.position());
        // The nearest storm of any kind within 700 blocks drives the sky tint; 700 is also the
        // distance at which the proximity below reaches zero.
        var storm = manager.getClosestStormAny(minecraft.player.position(), 700.0D);
        float targetRain = 0.0f;
        float targetThunder = 0.0f;
        // A nearby squall line gives a baseline tint even with no storm. For example, tint
        // strength 0.5 at squall proximity 1.0 gives 0.5 * (0.42 + 0.7) = 0.56 rain and 0.56 *
        // 0.82 = 0.4592 thunder.
        float squallLineProximity = squallLineSkyProximity(minecraft.player.position());
        if (squallLineProximity > 0.0f) {
            float tint = Config.SEVERE_SKY_TINT_STRENGTH.get().floatValue() * (0.42f + squallLineProximity * 0.7f);
            targetRain = Math.max(targetRain, tint);
            targetThunder = Math.max(targetThunder, tint * 0.82f);
        }
        // With no storm the sky still eases toward the squall line targets, which stay zero when
        // no squall line is near.
        if (storm == null) {
            smoothSky(minecraft.level, targetRain, targetThunder);
            SatelliteTornadoFunnelRenderer.clear();
            return;
        }
        double distance = storm.pos.distanceTo(minecraft.player.position());
        // Linear falloff: a storm 350 blocks away gives 1 - 350 / 700 = 0.5, and one at or beyond
        // 700 blocks gives 0.
        float proximity = Mth.clamp((float) (1.0D - distance / 700.0D), 0.0f, 1.0f);
        // Hail-stage storms and dynamic vortices set both targets to the scaled tint outright,
        // replacing any squall line value, and add thick cloud particles around the player. Weaker
        // storms leave the squall line targets in place.
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL || DynamicStormController.isDynamicVortex(storm)) {
            float tint = Config.SEVERE_SKY_TINT_STRENGTH.get().floatValue() * proximity;
            targetRain = tint;
            targetThunder = tint;
            spawnThickClouds(minecraft.level, minecraft.player.position(), proximity);
        }
        // The sky is eased here whether or not the storm was severe; smoothSky applies its own
        // throttle.
        smoothSky(minecraft.level, targetRain, targetThunder);
        // Each vortex within the debris cloud range is handled nearest first, so under a full
        // debris or stick budget the farthest vortices lose their particles first. Within one
        // vortex the order of these calls likewise sets which effects get budget first.
        for (var vortexStorm : dynamicVorticesInRange(manager, minecraft.player.position(), Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get())) {
            spawnTornadoDebrisCloud(minecraft.level, vortexStorm, minecraft.player.position());
            spawnSubVortexVisuals(minecraft.level, vortexStorm, minecraft.player.position());
            spawnPreTouchdownMultiVortexRing(minecraft.level, vortexStorm, minecraft.player.position());
            spawnHorizontalVortexVisuals(minecraft.level, vortexStorm, minecraft.player.position());
            spawnMainTornadoStickDebris(minecraft.level, vortexStorm, minecraft.player.position());
            spawnSubVortexStickDebris(minecraft.level, vortexStorm, minecraft.player.position());
            spawnSatelliteSwirls(minecraft.level, vortexStorm);
        }
        // Condensation ring tracking is pruned only after every vortex has updated its ring state
        // for this tick.
        cleanupCondensationTracking(minecraft.level.getGameTime());
        SatelliteTornadoFunnelRenderer.cleanup(minecraft.level.getGameTime());
    }

    /**
     * Queues a thunder sound at a world position with a delay based on the player's distance from
     * it at the moment of the call. Does nothing without a level or player.
     */
    public static void scheduleThunder(double x, double y, double z, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        double distanceBlocks = minecraft.player.position().distanceTo(new Vec3(x, y, z));
        // Distance in blocks divided by 1609.344 gives miles; multiplying by
        // THUNDER_SECONDS_PER_MILE and 20 ticks per second gives the delay. For example, 3218.688
        // blocks at 3 seconds per mile is 2 * 3 * 20 = 120 ticks, then clamped to [0,
        // THUNDER_MAX_DELAY_TICKS].
        double miles = distanceBlocks / 1609.344D;
        int delay = Mth.clamp((int) Math.round(miles * Config.THUNDER_SECONDS_PER_MILE.get() * 20.0D), 0, Config.THUNDER_MAX_DELAY_TICKS.get());
        PENDING_THUNDER.add(new PendingThunder(x, y, z, volume, pitch, delay));
    }

    /**
     * Counts every queued thunder down by one tick and plays those that reach zero or below. The
     * queued volume is scaled, and the pitch chosen, from the player's distance at play time
     * rather than when the sound was queued.
     */
    private static void tickPendingThunder(Minecraft minecraft) {
        Iterator<PendingThunder> iterator = PENDING_THUNDER.iterator();
        while (iterator.hasNext()) {
            PendingThunder thunder = iterator.next();
            // Decrementing before the check means a delay of 0 or 1 plays on the first tick after
            // scheduling.
            thunder.delayTicks--;
            if (thunder.delayTicks <= 0) {
                float distance = (float) minecraft.player.position().distanceTo(new Vec3(thunder.x, thunder.y, thunder.z));
                // Three distance bands: under 80 blocks the thunder plays higher at 1.18, up to
                // 320 blocks at 0.92, and beyond that at 0.68.
                float pitch = distance < 80.0f ? 1.18f : distance < 320.0f ? 0.92f : 0.68f;
                // Beyond 80 blocks the queued volume is scaled by 420 / distance, clamped to
                // [0.18, 0.85]; at 500 blocks that is 0.84, at 2000 blocks 0.21. Within 80 blocks
                // it plays at the queued volume.
                float volume = distance < 80.0f ? thunder.volume : thunder.volume * Mth.clamp(420.0f / Math.max(80.0f, distance), 0.18f, 0.85f);
                minecraft.level.playLocalSound(thunder.x, thunder.y, thunder.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, volume, pitch, false);
                // A close strike also gets the lightning impact sound at a fixed volume of 2.0 and
                // pitch of 0.7.
                if (distance < 140.0f) {
                    minecraft.level.playLocalSound(thunder.x, thunder.y, thunder.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0f, 0.7f, false);
                }
                // Removing through the iterator lets entries leave the list while it is being
                // walked.
                iterator.remove();
            }
        }
    }

    /**
     * Spawns slow-sinking dark cloud particles in a 60 by 60 block square, 14 to 28 blocks above
     * the player. The count is proximity * 6 truncated, never below one: proximity 0.5 gives 3 and
     * proximity 1 gives 6, while size grows from 18 to 36 with proximity.
     */
    private static void spawnThickClouds(ClientLevel level, Vec3 playerPos, float proximity) {
        int count = Math.max(1, (int) (proximity * 6.0f));
        for (int i = 0; i < count; i++) {
            double x = playerPos.x + (level.random.nextDouble() - 0.5D) * 60.0D;
            double y = playerPos.y + 14.0D + level.random.nextDouble() * 14.0D;
            double z = playerPos.z + (level.random.nextDouble() - 0.5D) * 60.0D;
            Vec3 pos = new Vec3(x, y, z);
            Vec3 velocity = new Vec3(0.0D, -0.01D, 0.0D);
            // When the extended renderer cannot be used, a vanilla cloud particle with the same
            // motion stands in.
            if (!spawnWeather2Particle(level, pos, velocity, ParticleRegistry.cloud256, 18.0f + proximity * 18.0f, 0.36f, 0.36f, 0.42f, 0.34f, 90, 0.04f)) {
                level.addParticle(ParticleTypes.CLOUD, x, y, z, velocity.x, velocity.y, velocity.z);
            }
        }
    }

    /**
     * Collects dynamic vortex storms within rangeBlocks of the player that are neither absorbed
     * nor decaying, sorted nearest first. Distances are compared squared, so the range is squared
     * once up front.
     */
    private static List<StormObject> dynamicVorticesInRange(WeatherManagerClient manager, Vec3 playerPos, double rangeBlocks) {
        List<StormObject> storms = new ArrayList<>();
        double rangeSqr = rangeBlocks * rangeBlocks;
        // Iterates a copy of the manager's storm list, so changes to that list during the loop do
        // not disturb it.
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (object instanceof StormObject storm && storm.pos != null && !DynamicStormController.isAbsorbedOrDecaying(storm) && DynamicStormController.isDynamicVortex(storm) && storm.pos.distanceToSqr(playerPos) <= rangeSqr) {
                storms.add(storm);
            }
        }
        storms.sort(Comparator.comparingDouble(storm -> storm.pos.distanceToSqr(playerPos)));
        return storms;
    }

    /**
     * Ticks the supercell structure service and spawns structure particles for each live storm
     * within the structure render range. It returns as soon as the shared structure budget is
     * spent, so later storms in the list get nothing that tick.
     */
    private static void spawnSupercellStructures(ClientLevel level, WeatherManagerClient manager, Vec3 playerPos) {
        if (!Config.SUPERCELL_STRUCTURE_ENABLED.get() || !Config.SUPERCELL_STRUCTURE_CLIENT_VISUALS.get() || Config.SUPERCELL_STRUCTURE_MAX_PARTICLES_PER_TICK.get() <= 0) {
            return;
        }
        int range = Config.SUPERCELL_STRUCTURE_RENDER_RANGE_BLOCKS.get();
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (!(object instanceof StormObject storm) || storm.pos == null || storm.pos.distanceTo(playerPos) > (double) range || DynamicStormController.isAbsorbedOrDecaying(storm)) {
                continue;
            }
            DynamicStormState state = DynamicStormController.stateFor(storm);
            // The service is ticked for every storm in range before the strength and eligibility
            // checks, so its state keeps updating for storms too weak to draw.
            SupercellStructureService.tick(level, storm, state);
            // Storms with structure strength at or below 0.05, or ones the service does not count
            // as eligible, are ticked but draw nothing.
            if (state.supercellStructureStrength() <= 0.05f || !SupercellStructureService.isEligible(storm)) {
                continue;
            }
            spawnSupercellStructure(level, storm, state);
            if (structureParticlesSpawnedThisTick >= Config.SUPERCELL_STRUCTURE_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
        }
    }

    /**
     * Samples the storm's structure geometry once and hands the same sample to each feature.
     * Features draw in a fixed order against the shared structure budget: the anvil and updraft
     * tower come first, so when the budget runs short the later gust front and virga lose
     * particles first.
     */
    private static void spawnSupercellStructure(ClientLevel level, StormObject storm, DynamicStormState state) {
        SupercellStructureService.StructureSample structure = SupercellStructureService.sample(storm, state);
        float strength = state.supercellStructureStrength();

        if (Config.SUPERCELL_STRUCTURE_ANVIL_PARTICLES.get()) {
            spawnAnvilAndOvershootingTop(level, structure, strength);
        }
        // The updraft tower, clear slot, rain-free base, forward flank precipitation and hook echo
        // have no config switch of their own.
        spawnRotatingUpdraftTower(level, storm, structure, state);
        if (Config.SUPERCELL_STRUCTURE_WALL_CLOUD_PARTICLES.get()) {
            spawnWallCloud(level, storm, structure, state);
        }
        spawnRearFlankClearSlot(level, structure, state);
        spawnRainFreeBaseAndInflowTail(level, structure, state);
        if (Config.SUPERCELL_STRUCTURE_FLANKING_LINE_PARTICLES.get()) {
            spawnFlankingLine(level, structure, strength);
        }
        spawnForwardFlankPrecip(level, structure, state.ffdStrength(), state.hailCoreStrength());
        spawnHookEchoRainWrapAndHailShaft(level, structure, state);
        if (Config.SUPERCELL_STRUCTURE_GUST_FRONT_PARTICLES.get()) {
            spawnRearFlankGustFront(level, structure, state.rfdStrength());
        }
        if (Config.SUPERCELL_STRUCTURE_VIRGA_MAMMATUS_PARTICLES.get()) {
            spawnVirgaAndMammatus(level, structure, strength);
        }
    }

    /**
     * Spreads anvil cloud particles around the anvil core, then adds one rising overshooting-top
     * particle above the updraft and one rearward-drifting particle at the back-sheared anvil.
     * Anvil count is 2 + strength * 5 truncated, so strength 0.5 gives 4 and strength 1 gives 7.
     */
    private static void spawnAnvilAndOvershootingTop(ClientLevel level, SupercellStructureService.StructureSample structure, float strength) {
        int count = Mth.clamp(2 + (int) (strength * 5.0f), 2, 7);
        for (int i = 0; i < count; i++) {
            // Subtracting 0.18 instead of 0.5 biases the spread forward: the along offset runs
            // from -0.18 to 0.82 of 1.55 radii, so most anvil particles lie downstream of the
            // core.
            double along = (level.random.nextDouble() - 0.18D) * structure.radius() * 1.55D;
            double lateral = (level.random.nextDouble() - 0.5D) * structure.radius() * 1.18D;
            Vec3 base = structure.anvilCore().add(structure.forward().scale(along)).add(structure.right().scale(lateral));
            // Heights are offsets above local ground through visualY, here 96 to 138 blocks, kept
            // inside the build limits.
            Vec3 pos = new Vec3(base.x, visualY(level, base, 96.0D + level.random.nextDouble() * 42.0D), base.z);
            Vec3 velocity = structure.forward().scale(0.018D + strength * 0.014D).add(0.0D, -0.002D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 22.0f + level.random.nextFloat() * 22.0f, 0.72f, 0.72f, 0.78f, 0.24f, 150, 0.02f, ParticleTypes.CLOUD);
        }

        Vec3 top = structure.updraft();
        Vec3 topPos = new Vec3(top.x, visualY(level, top, 126.0D + level.random.nextDouble() * 28.0D), top.z);
        // The overshooting top rises faster with strength, from 0.026 up to 0.040 blocks per tick
        // at strength 1.
        spawnStructureParticle(level, topPos, new Vec3(0.0D, 0.026D + strength * 0.014D, 0.0D), ParticleRegistry.cloud256, 18.0f + strength * 13.0f, 0.82f, 0.82f, 0.88f, 0.30f, 130, 0.01f, ParticleTypes.CLOUD);

        Vec3 back = structure.backShearedAnvil();
        Vec3 backPos = new Vec3(back.x, visualY(level, back, 92.0D + level.random.nextDouble() * 30.0D), back.z);
        spawnStructureParticle(level, backPos, structure.forward().scale(-0.012D), ParticleRegistry.cloud256, 18.0f + strength * 11.0f, 0.66f, 0.66f, 0.74f, 0.22f, 140, 0.02f, ParticleTypes.CLOUD);
    }

    /**
     * Draws a lowered, rotating wall cloud only when lowering is enabled and wall cloud strength
     * exceeds 0.03. Disk particles hang below the rain-free base by the lowering depth, and
     * optional rotation tags run around the rim.
     */
    private static void spawnWallCloud(ClientLevel level, StormObject storm, SupercellStructureService.StructureSample structure, DynamicStormState state) {
        float strength = state.wallCloudStrength();
        if (Config.SUPERCELL_STRUCTURE_WALL_CLOUD_LOWERING.get() && strength > 0.03f) {
            // The rotation sign flips the tangent so particles swirl in the storm's visual sense
            // of rotation.
            double rotationSign = DynamicStormController.visualRotationSign(storm);
            double radius = Math.max(14.0D, structure.wallCloudDiameter() * 0.5D);
            // The lowered base is the rain-free base height minus the lowering depth, kept between
            // 10 and the rain-free base: base 40 with depth 12 gives 28, and depth 50 would floor
            // at 10.
            double loweredBaseOffset = Mth.clamp(structure.rainFreeBaseY() - state.wallCloudLoweringDepth(), 10.0D, structure.rainFreeBaseY());
            int count = Mth.clamp(3 + (int) (strength * 9.0f), 3, 12);
            for (int i = 0; i < count; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                // Taking the square root of a uniform draw spreads particles evenly over the
                // disk's area instead of crowding its center.
                double distance = Math.sqrt(level.random.nextDouble()) * radius;
                Vec3 base = structure.wallCloudCenter().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
                // Points within 0.34 of the radius from the clear slot center are skipped 55
                // percent of the time, thinning the cloud where the clear slot cuts in.
                if (horizontalDistance(base, structure.clearSlotCenter()) < radius * 0.34D && level.random.nextFloat() < 0.55f) {
                    continue;
                }
                // Each particle hangs a further 18 to 46 percent of the lowering depth below the
                // lowered base, giving a ragged underside.
                double raggedDrop = state.wallCloudLoweringDepth() * (0.18D + level.random.nextDouble() * 0.28D);
                Vec3 pos = new Vec3(base.x, visualY(level, base, loweredBaseOffset - raggedDrop), base.z);
                Vec3 tangent = new Vec3(-Math.sin(angle) * rotationSign, 0.0D, Math.cos(angle) * rotationSign);
                Vec3 inflow = structure.mesocyclone().subtract(structure.inflowSource());
                // The inflow direction points from the inflow source toward the mesocyclone,
                // flattened; when the two nearly coincide it falls back to the reverse of the
                // forward vector so a zero vector is never normalized.
                inflow = inflow.horizontalDistanceSqr() < 1.0E-5D ? structure.forward().scale(-1.0D) : new Vec3(inflow.x, 0.0D, inflow.z).normalize();
                Vec3 velocity = tangent.scale(0.026D + state.wallCloudRotationStrength() * 0.070D).add(inflow.scale(0.010D + state.inflowStrength() * 0.030D)).add(0.0D, 0.002D + strength * 0.008D, 0.0D);
                spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 12.0f + strength * 18.0f, 0.24f, 0.25f, 0.30f, 0.56f, 96, 0.16f, ParticleTypes.CLOUD);
            }

            if (Config.SUPERCELL_STRUCTURE_WALL_CLOUD_ROTATION_PARTICLES.get()) {
                // Rotation tags number 1 + rotation strength * 6 truncated, from 1 to 7, and sit
                // on a band from 0.74 to 1.08 of the radius, moving faster than the disk
                // particles.
                int tags = Mth.clamp(1 + (int) (state.wallCloudRotationStrength() * 6.0f), 1, 7);
                for (int i = 0; i < tags; i++) {
                    double angle = level.random.nextDouble() * Math.PI * 2.0D;
                    double distance = radius * (0.74D + level.random.nextDouble() * 0.34D);
                    Vec3 base = structure.wallCloudCenter().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
                    Vec3 pos = new Vec3(base.x, visualY(level, base, loweredBaseOffset - level.random.nextDouble() * Math.max(4.0D, state.wallCloudLoweringDepth() * 0.55D)), base.z);
                    Vec3 velocity = new Vec3(-Math.sin(angle) * rotationSign, 0.018D + strength * 0.018D, Math.cos(angle) * rotationSign).scale(0.052D + state.wallCloudRotationStrength() * 0.105D);
                    spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 5.0f + strength * 7.0f, 0.30f, 0.31f, 0.36f, 0.58f, 66, 0.18f, ParticleTypes.CLOUD);
                }
            }
        }
    }

    /**
     * Adds a few pale particles under the rain-free base, drifting forward and against the right
     * vector. Nothing is drawn at structure strength 0.08 or below; the count runs from 1 up to 4
     * at strength 1.
     */
    private static void spawnRainFreeBaseAndInflowTail(ClientLevel level, SupercellStructureService.StructureSample structure, DynamicStormState state) {
        float strength = state.supercellStructureStrength();
        if (strength <= 0.08f) {
            return;
        }
        int baseCount = Mth.clamp(1 + (int) (strength * 3.0f), 1, 4);
        double baseRadius = Math.max(18.0D, structure.wallCloudDiameter() * 0.44D);
        for (int i = 0; i < baseCount; i++) {
            // The along offset runs from -0.55 to 0.45 of the base radius, so the base leans
            // slightly rearward of its anchor.
            double along = (level.random.nextDouble() - 0.55D) * baseRadius;
            double lateral = (level.random.nextDouble() - 0.5D) * baseRadius * 0.72D;
            Vec3 base = structure.rainFreeBase().add(structure.forward().scale(along)).add(structure.right().scale(lateral));
            Vec3 pos = new Vec3(base.x, visualY(level, base, structure.rainFreeBaseY() + level.random.nextDouble() * 8.0D), base.z);
            Vec3 velocity = structure.forward().scale(0.006D + strength * 0.012D).add(structure.right().scale(-0.004D)).add(0.0D, 0.002D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 13.0f + strength * 15.0f, 0.62f, 0.64f, 0.70f, 0.16f, 110, 0.02f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Draws the rotating updraft as a twisted tower of cloud particles, from 12 blocks above the
     * rain-free base to a top derived from the structure radius. It needs mesocyclone strength
     * above 0.08; the count runs 2 to 9.
     */
    private static void spawnRotatingUpdraftTower(ClientLevel level, StormObject storm, SupercellStructureService.StructureSample structure, DynamicStormState state) {
        float meso = state.mesocycloneStrength();
        if (meso <= 0.08f) {
            return;
        }
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        int count = Mth.clamp(2 + (int) (meso * 7.0f), 2, 9);
        // LP mode uses a narrower tower, 0.38 of the wall cloud diameter instead of 0.48, never
        // under 18 blocks.
        double towerRadius = Math.max(18.0D, structure.wallCloudDiameter() * (structure.mode() == SupercellStructureService.SupercellMode.LP ? 0.38D : 0.48D));
        // Top offset: a structure radius of 100 gives 112 + 24 = 136, clamped to [108, 176].
        double top = Mth.clamp(112.0D + structure.radius() * 0.24D, 108.0D, 176.0D);

        for (int i = 0; i < count; i++) {
            // One random layer value ties height, radius and shade together: low layers sit near
            // the base at 22 percent of the tower radius and darker, high layers near the top at
            // up to 94 percent and lighter.
            double layer = level.random.nextDouble();
            // The game-time term turns the whole tower steadily in the rotation direction, and
            // layer * 5.8 pi winds it nearly three turns from bottom to top.
            double angle = level.getGameTime() * 0.018D * rotationSign + layer * Math.PI * 5.8D + level.random.nextDouble() * 0.9D;
            double radius = towerRadius * (0.22D + layer * 0.72D);
            Vec3 base = structure.updraft().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius)
                    .add(structure.forward().scale((level.random.nextDouble() - 0.55D) * structure.radius() * 0.08D));
            double height = Mth.lerp(layer, structure.rainFreeBaseY() + 12.0D, top);
            Vec3 tangent = new Vec3(-Math.sin(angle) * rotationSign, 0.0D, Math.cos(angle) * rotationSign);
            Vec3 velocity = tangent.scale(0.026D + meso * 0.060D).add(structure.forward().scale(0.006D)).add(0.0D, 0.018D + meso * 0.026D, 0.0D);
            float shade = (float) Mth.lerp(layer, 0.44D, 0.76D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, height), base.z);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 16.0f + meso * 17.0f + level.random.nextFloat() * 12.0f, shade * 0.58f, shade * 0.60f, shade * 0.68f, 0.34f + meso * 0.22f, 136, 0.08f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Spawns sinking particles around the rear flank clear slot, pushed outward from the
     * mesocyclone. It needs rear flank downdraft strength above 0.10; the count is 1 + rfd * 4, up
     * to 5.
     */
    private static void spawnRearFlankClearSlot(ClientLevel level, SupercellStructureService.StructureSample structure, DynamicStormState state) {
        float rfd = state.rfdStrength();
        if (rfd <= 0.10f) {
            return;
        }
        int count = Mth.clamp(1 + (int) (rfd * 4.0f), 1, 5);
        for (int i = 0; i < count; i++) {
            Vec3 base = structure.clearSlotCenter()
                    .add(structure.forward().scale((level.random.nextDouble() - 0.55D) * structure.radius() * 0.22D))
                    .add(structure.right().scale((level.random.nextDouble() - 0.45D) * structure.radius() * 0.18D));
            Vec3 outward = base.subtract(structure.mesocyclone());
            // When a sample lands on the mesocyclone's column the outward direction falls back to
            // the normalized sum of forward and right.
            outward = outward.horizontalDistanceSqr() < 1.0E-5D ? structure.forward().add(structure.right()).normalize() : new Vec3(outward.x, 0.0D, outward.z).normalize();
            Vec3 pos = new Vec3(base.x, visualY(level, base, 14.0D + level.random.nextDouble() * 34.0D), base.z);
            Vec3 velocity = outward.scale(0.070D + rfd * 0.092D).add(0.0D, -0.018D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 5.5f + rfd * 7.5f, 0.42f, 0.40f, 0.36f, 0.24f, 58, 0.18f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Draws the hook echo for any storm with mesocyclone strength above 0.08, then adds either an
     * HP rain wrap or an LP hail shaft. Any other mode gets only the hook particles, and LP gets
     * hail only when hail core strength exceeds 0.24.
     */
    private static void spawnHookEchoRainWrapAndHailShaft(ClientLevel level, SupercellStructureService.StructureSample structure, DynamicStormState state) {
        float meso = state.mesocycloneStrength();
        if (meso <= 0.08f) {
            return;
        }
        int hookCount = Mth.clamp(1 + (int) (meso * 5.0f), 1, 6);
        for (int i = 0; i < hookCount; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            // Hook particles sit 25 to 100 percent of a notch radius from the hook echo notch,
            // where that radius is 0.30 of the wall cloud diameter but no less than 12.
            double distance = (0.25D + level.random.nextDouble() * 0.75D) * Math.max(12.0D, structure.wallCloudDiameter() * 0.30D);
            Vec3 base = structure.hookEchoNotch().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
            Vec3 towardMeso = structure.mesocyclone().subtract(base);
            towardMeso = towardMeso.horizontalDistanceSqr() < 1.0E-5D ? structure.forward().scale(-1.0D) : new Vec3(towardMeso.x, 0.0D, towardMeso.z).normalize();
            // Velocity mixes a push against the right vector with a pull toward the mesocyclone,
            // both growing with mesocyclone strength, so particles curl around into the notch.
            Vec3 hookCurl = structure.right().scale(-0.04D - meso * 0.06D).add(towardMeso.scale(0.035D + meso * 0.05D));
            Vec3 pos = new Vec3(base.x, visualY(level, base, 12.0D + level.random.nextDouble() * Math.max(24.0D, structure.rainFreeBaseY())), base.z);
            spawnStructureParticle(level, pos, hookCurl.add(0.0D, 0.010D + meso * 0.014D, 0.0D), ParticleRegistry.cloud, 5.6f + meso * 7.8f, 0.30f, 0.32f, 0.37f, 0.50f, 64, 0.20f, ParticleTypes.CLOUD);
        }

        if (structure.mode() == SupercellStructureService.SupercellMode.HP) {
            // Rain wrap count grows with the combined forward and rear flank downdraft strengths:
            // 0.6 + 0.4 gives 2 + 5 = 7, clamped to [2, 9].
            int wrapCount = Mth.clamp(2 + (int) ((state.ffdStrength() + state.rfdStrength()) * 5.0f), 2, 9);
            for (int i = 0; i < wrapCount; i++) {
                // Each rain wrap particle starts at a random point between the notch and the rain
                // wrap curtain, then is jittered along forward and right.
                Vec3 base = structure.hookEchoNotch().lerp(structure.rainWrapCurtain(), level.random.nextDouble())
                        .add(structure.forward().scale((level.random.nextDouble() - 0.45D) * structure.radius() * 0.24D))
                        .add(structure.right().scale((level.random.nextDouble() - 0.50D) * structure.radius() * 0.18D));
                Vec3 pos = new Vec3(base.x, visualY(level, base, 8.0D + level.random.nextDouble() * 52.0D), base.z);
                Vec3 velocity = structure.forward().scale(0.038D + state.ffdStrength() * 0.050D).add(structure.right().scale(-0.024D - state.rfdStrength() * 0.040D)).add(0.0D, -0.042D - state.ffdStrength() * 0.050D, 0.0D);
                spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 10.0f + state.ffdStrength() * 13.0f, 0.24f, 0.27f, 0.34f, 0.56f, 72, 0.16f, ParticleTypes.RAIN);
            }
        } else if (structure.mode() == SupercellStructureService.SupercellMode.LP && state.hailCoreStrength() > 0.24f) {
            int hailCount = Mth.clamp(1 + (int) (state.hailCoreStrength() * 5.0f), 1, 6);
            for (int i = 0; i < hailCount; i++) {
                Vec3 base = structure.hailShaft().add(structure.forward().scale((level.random.nextDouble() - 0.35D) * structure.radius() * 0.36D)).add(structure.right().scale((level.random.nextDouble() - 0.5D) * structure.radius() * 0.28D));
                Vec3 pos = new Vec3(base.x, visualY(level, base, 32.0D + level.random.nextDouble() * 62.0D), base.z);
                // Hail falls fast, from 0.24 to 0.42 blocks per tick downward as hail core
                // strength rises, drawn with the small ground splash sprite.
                Vec3 velocity = structure.forward().scale(0.018D).add(structure.right().scale(-0.010D)).add(0.0D, -0.24D - state.hailCoreStrength() * 0.18D, 0.0D);
                spawnStructureParticle(level, pos, velocity, ParticleRegistry.groundSplash, 0.80f + state.hailCoreStrength() * 0.95f, 0.86f, 0.92f, 1.00f, 0.62f, 30, 0.02f, ParticleTypes.RAIN);
            }
        }
    }

    /**
     * Spawns cumulus towers along the flanking line. One draw t places each particle from the line
     * start to its end and also scales it: at t = 0 a tower is 22 to 48 blocks up with scale 6 to
     * 13, at t = 1 it is 80 to 106 up with scale 18 to 25 and more opaque. The count is 1 to 4
     * with strength.
     */
    private static void spawnFlankingLine(ClientLevel level, SupercellStructureService.StructureSample structure, float strength) {
        int count = Mth.clamp(1 + (int) (strength * 4.0f), 1, 4);
        for (int i = 0; i < count; i++) {
            double t = level.random.nextDouble();
            Vec3 base = structure.flankingLineStart().lerp(structure.flankingLineEnd(), t)
                    .add(structure.right().scale((level.random.nextDouble() - 0.5D) * (14.0D + t * 18.0D)));
            double towerHeight = 22.0D + t * 58.0D + level.random.nextDouble() * 26.0D;
            Vec3 pos = new Vec3(base.x, visualY(level, base, towerHeight), base.z);
            Vec3 velocity = structure.forward().scale(0.010D).add(structure.right().scale(-0.006D)).add(0.0D, 0.010D + t * 0.012D, 0.0D);
            float scale = (float) (6.0D + t * 12.0D + level.random.nextDouble() * 7.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, scale, 0.70f, 0.70f, 0.76f, 0.30f + (float) t * 0.18f, 96, 0.03f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Spawns falling precipitation in the forward flank, 1 to 5 particles with downdraft strength,
     * biased forward and against the right vector by the -0.30 and -0.55 offsets.
     */
    private static void spawnForwardFlankPrecip(ClientLevel level, SupercellStructureService.StructureSample structure, float ffdStrength, float hailCoreStrength) {
        int count = Mth.clamp(1 + (int) (ffdStrength * 5.0f), 1, 5);
        for (int i = 0; i < count; i++) {
            Vec3 base = structure.forwardFlank()
                    .add(structure.forward().scale((level.random.nextDouble() - 0.30D) * structure.radius() * 0.62D))
                    .add(structure.right().scale((level.random.nextDouble() - 0.55D) * structure.radius() * 0.48D));
            Vec3 pos = new Vec3(base.x, visualY(level, base, 30.0D + level.random.nextDouble() * 46.0D), base.z);
            Vec3 velocity = structure.forward().scale(0.035D + ffdStrength * 0.045D).add(0.0D, -0.18D - ffdStrength * 0.07D, 0.0D);
            // Once hail core strength passes 0.45 some particles become hail: at strength 0.8 the
            // chance is 0.8 * 0.35 = 28 percent per particle.
            if (hailCoreStrength > 0.45f && level.random.nextFloat() < hailCoreStrength * 0.35f) {
                spawnStructureParticle(level, pos, velocity, ParticleRegistry.groundSplash, 0.65f + hailCoreStrength * 0.75f, 0.86f, 0.90f, 0.96f, 0.55f, 26, 0.02f, ParticleTypes.RAIN);
            } else {
                spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 3.0f + ffdStrength * 4.0f, 0.46f, 0.50f, 0.58f, 0.46f, 46, 0.12f, ParticleTypes.RAIN);
            }
        }
    }

    /**
     * Spawns near-ground gust front particles at random points between the gust front's left and
     * right ends, 1.2 to 5.2 blocks above the surface, blown outward from the mesocyclone at a
     * speed rising with rear flank downdraft strength. The count is 1 to 5, and the zero-length
     * fallback direction matches spawnRearFlankClearSlot.
     */
    private static void spawnRearFlankGustFront(ClientLevel level, SupercellStructureService.StructureSample structure, float rfdStrength) {
        int count = Mth.clamp(1 + (int) (rfdStrength * 4.0f), 1, 5);
        for (int i = 0; i < count; i++) {
            Vec3 base = structure.gustFrontLeft().lerp(structure.gustFrontRight(), level.random.nextDouble());
            Vec3 outward = new Vec3(base.x - structure.mesocyclone().x, 0.0D, base.z - structure.mesocyclone().z);
            if (outward.horizontalDistanceSqr() < 1.0E-5D) {
                outward = structure.forward().add(structure.right()).normalize();
            } else {
                outward = outward.normalize();
            }
            Vec3 pos = new Vec3(base.x, visualY(level, base, 1.2D + level.random.nextDouble() * 4.0D), base.z);
            Vec3 velocity = outward.scale(0.090D + rfdStrength * 0.150D).add(0.0D, 0.012D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 5.0f + rfdStrength * 6.0f, 0.50f, 0.48f, 0.44f, 0.44f, 54, 0.20f, ParticleTypes.CLOUD);
        }
    }

    private static void spawnSupercellInflow(ClientLevel level, SupercellStructureService.StructureSample structure, float inflowStrength) {
        if (!Config.INFLOW_JETS_ENABLED.get()) {
            return;
        }
        int count = Mth.clamp(1 + (int) (inflowStrength * 4.0f), 1, Math.max(1, Config.INFLOW_JET_PARTICLES_PER_TICK.get()));
        Vec3 direction = structure.mesocyclone().subtract(structure.inflowSource());
        direction = direction.horizontalDistanceSqr() < 1.0E-5D ? structure.forward().scale(-1.0D) : new Vec3(direction.x, 0.0D, direction.z).normalize();
        for (int i = 0; i < count; i++) {
            double t = level.random.nextDouble();
            Vec3 base = structure.inflowSource().lerp(structure.mesocyclone(), t).add(structure.right().scale((level.random.nextDouble() - 0.5D) * 26.0D));
            Vec3 pos = new Vec3(base.x, visualY(level, base, 1.1D + level.random.nextDouble() * 2.0D), base.z);
            Vec3 velocity = direction.scale(0.18D + inflowStrength * 0.16D).add(0.0D, 0.006D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 3.2f + inflowStrength * 2.8f, 0.64f, 0.66f, 0.70f, 0.36f, 34, 0.10f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Spawns at most one virga or mammatus particle per call, 74 to 100 blocks up under the anvil.
     * The draw passes with probability 0.55 + strength * 0.30, so strength 1 spawns 85 percent of
     * the time and strength 0 spawns 55 percent.
     */
    private static void spawnVirgaAndMammatus(ClientLevel level, SupercellStructureService.StructureSample structure, float strength) {
        if (level.random.nextFloat() > 0.55f + strength * 0.30f) {
            return;
        }
        Vec3 base = structure.anvilCore().add(structure.forward().scale((level.random.nextDouble() - 0.35D) * structure.radius() * 1.12D)).add(structure.right().scale((level.random.nextDouble() - 0.5D) * structure.radius() * 0.86D));
        Vec3 pos = new Vec3(base.x, visualY(level, base, 74.0D + level.random.nextDouble() * 26.0D), base.z);
        Vec3 velocity = new Vec3(0.0D, -0.035D - level.random.nextDouble() * 0.035D, 0.0D).add(structure.forward().scale(0.008D));
        spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 3.6f + strength * 5.5f, 0.58f, 0.58f, 0.66f, 0.23f, 72, 0.04f, ParticleTypes.CLOUD);
    }

    /**
     * Eases visualRain and visualThunder toward their targets at most once per
     * MIN_SKY_UPDATE_TICKS. Shader compatibility mode raises the targets to the local
     * precipitation renderer's downfall, and clear intervals drain both values when the level is
     * neither raining nor thundering.
     */
    private static void smoothSky(ClientLevel level, float targetRain, float targetThunder) {
        long gameTime = level.getGameTime();
        // A skipped update returns before anything changes, so the smoothing step applies per
        // update, not per tick.
        if (gameTime - lastSkyUpdateTick < Config.MIN_SKY_UPDATE_TICKS.get()) {
            return;
        }
        lastSkyUpdateTick = gameTime;
        if (VolumetricPrecipitationRenderer.shaderCompatibilityActive()) {
            float localDownfall = VolumetricPrecipitationRenderer.localDownfallIntensity();
            // A local downfall of 1.0 forces targets of at least 0.72 rain and 0.54 thunder.
            targetRain = Math.max(targetRain, localDownfall * 0.72f);
            targetThunder = Math.max(targetThunder, localDownfall * 0.54f);
        }
        float smoothing = Config.SKY_SMOOTHING.get().floatValue();
        // Linear easing: with smoothing 0.1, current 0 and target 0.5, one update gives 0.05 and
        // the next 0.095.
        visualRain = Mth.lerp(smoothing, visualRain, targetRain);
        visualThunder = Mth.lerp(smoothing, visualThunder, targetThunder);
        boolean activeWeather = level.isRaining() || level.isThundering();
        // The drain is multiplied by the update interval, so the rate per tick stays the same
        // whatever the throttle: reduction 0.01 with a 5 tick interval removes 0.05 per update,
        // floored at zero.
        if (!activeWeather && Config.CLEAR_INTERVALS_ENABLED.get()) {
            float reduction = Config.CLEAR_INTERVAL_RAIN_REDUCTION.get().floatValue();
            visualRain = Math.max(0.0f, visualRain - reduction * Config.MIN_SKY_UPDATE_TICKS.get());
            visualThunder = Math.max(0.0f, visualThunder - reduction * Config.MIN_SKY_UPDATE_TICKS.get());
        }
        // The level's rain and thunder levels are written only in shader compatibility mode. They
        // are never set below the level's own raining and thundering state.
        if (VolumetricPrecipitationRenderer.shaderCompatibilityActive()) {
            level.setRainLevel(Math.max(level.getLevelData().isRaining() ? 1.0f : 0.0f, visualRain));
            level.setThunderLevel(Math.max(level.getLevelData().isThundering() ? 1.0f : 0.0f, visualThunder));
        }
    }

    private static void spawnInflowJets(ClientLevel level, StormObject storm) {
        if (storm.motion == null || storm.motion.lengthSqr() < 0.0001D) {
            return;
        }
        Vec3 forward = new Vec3(storm.motion.x, 0.0D, storm.motion.z).normalize();
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        int particles = Config.INFLOW_JET_PARTICLES_PER_TICK.get();
        int length = Config.INFLOW_JET_LENGTH_BLOCKS.get();
        for (int i = 0; i < particles; i++) {
            double along = 8.0D + level.random.nextDouble() * (double) length;
            double lateral = (level.random.nextDouble() - 0.5D) * 22.0D;
            Vec3 pos = storm.pos.add(forward.scale(along)).add(right.scale(lateral));
            int groundY = vortexGroundY(level, pos);
            Vec3 velocity = forward.scale(-0.28D - level.random.nextDouble() * 0.18D);
            Vec3 particlePos = new Vec3(pos.x, groundY + 1.2D + level.random.nextDouble() * 1.5D, pos.z);
            if (!spawnWeather2Particle(level, particlePos, velocity.add(0.0D, 0.01D, 0.0D), ParticleRegistry.cloud, 4.5f, 0.72f, 0.72f, 0.78f, 0.42f, 32, 0.08f)) {
                level.addParticle(ParticleTypes.CLOUD, particlePos.x, particlePos.y, particlePos.z, velocity.x, 0.01D, velocity.z);
            }
        }
    }

    /**
     * For each live satellite tornado, ticks its funnel renderer at the satellite's ground-snapped
     * center and makes one stick debris attempt around it. Satellites that are null or absorbed
     * are skipped.
     */
    private static void spawnSatelliteSwirls(ClientLevel level, StormObject storm) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        for (var satellite : state.satelliteTornadoes()) {
            if (satellite == null || satellite.absorbed()) {
                continue;
            }
            Vec3 center = satelliteVisualCenter(level, storm, satellite);
            double radius = DynamicStormController.satelliteRadius(storm, satellite);
            double satelliteWind = DynamicStormController.satelliteWindMph(storm, satellite);
            SatelliteTornadoFunnelRenderer.tick(level, storm, satellite, center, satelliteWind, rotationSign);
            // The loop body runs exactly once per satellite, placing one candidate 1.5 blocks plus
            // up to the satellite radius from the center, 0.6 to 5.6 blocks above ground.
            for (int i = 0; i < 1; i++) {
                double angle = Math.toRadians(satellite.orbitDegrees()) + level.random.nextDouble() * Math.PI * 2.0D;
                double distance = 1.5D + level.random.nextDouble() * radius;
                int groundY = vortexGroundY(level, center);
                Vec3 pos = new Vec3(
                        center.x + Math.cos(angle) * distance,
                        groundY + 0.6D + level.random.nextDouble() * 5.0D,
                        center.z + Math.sin(angle) * distance
                );
                Vec3 velocity = new Vec3(-Math.sin(angle) * rotationSign, 0.02D, Math.cos(angle) * rotationSign).scale(0.12D);
                // Satellites use 0.82 of the sub-vortex stick density as their spawn chance, still
                // subject to the per-tick stick cap and range.
                if (shouldSpawnStickDebris(level, Config.SUB_VORTEX_STICK_DENSITY.get().floatValue() * 0.82f, pos)) {
                    spawnStickDebris(level, pos, velocity.add(0.0D, 0.08D + level.random.nextDouble() * 0.10D, 0.0D));
                }
            }
        }
    }

    /**
     * Takes the controller's satellite center at the storm's height and drops it to 0.65 above the
     * local vortex ground, so funnels and debris start at the surface.
     */
    private static Vec3 satelliteVisualCenter(ClientLevel level, StormObject storm, DynamicStormState.TornadoCirculationState satellite) {
        Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
        int groundY = vortexGroundY(level, center);
        return new Vec3(center.x, groundY + 0.65D, center.z);
    }

    /**
     * Builds the main debris cloud around a vortex from wind speed, funnel width and soil dryness,
     * then does the same at a smaller scale for each satellite. Nothing spawns below 45 mph or
     * beyond the debris render range.
     */
    private static void spawnTornadoDebrisCloud(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.TORNADO_DEBRIS_CLOUD_ENABLED.get() || Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get() <= 0 || storm == null || storm.pos == null) {
            return;
        }
        double distanceToPlayer = horizontalDistance(storm.pos, playerPos);
        double renderRange = Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get();
        if (distanceToPlayer > renderRange) {
            return;
        }
        double maxWind = TornadoWindField.maxWindMph(storm);
        if (maxWind < 45.0D) {
            return;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        // Wind maps linearly onto [0, 1] from 45 to 265 mph: 155 mph gives 0.5.
        double windFraction = Mth.clamp((maxWind - 45.0D) / 220.0D, 0.0D, 1.0D);
        // View fade runs from 1 at the vortex to 0.08 at the edge of the render range, so distant
        // clouds keep a thin floor of attempts.
        double viewFade = Mth.clamp(1.0D - distanceToPlayer / renderRange, 0.08D, 1.0D);
        double visibleRadius = Math.max(6.0D, state.visibleFunnelWidth() * 0.5D);
        double radiusOfMaxWind = Math.max(4.0D, DynamicStormController.radiusOfMaxWind(storm));
        // The clear radius keeps debris off the visible funnel: with a 40 block funnel width and a
        // 30 block radius of maximum wind, max(18.4, 9) = 18.4, inside [8, 512].
        double clearRadius = Mth.clamp(Math.max(visibleRadius * 0.92D, radiusOfMaxWind * 0.30D), 8.0D, 512.0D);
        double ringWidth = Mth.clamp(26.0D + visibleRadius * 0.72D + windFraction * 34.0D, 24.0D, 170.0D);
        double cloudRadius = clearRadius + ringWidth;
        float soilDryness = landDryness(level, storm.pos);
        // Dry ground widens the ring. Continuing the example at wind fraction 0.5, ring width is
        // 26 + 14.4 + 17 = 57.4; dryness 0.5 scales it by 1 + 0.5 * 0.29 = 1.145 to about 65.7,
        // for a cloud radius of about 84.1.
        double dryRadiusScale = 1.0D + soilDryness * (0.18D + windFraction * 0.22D);
        ringWidth *= dryRadiusScale;
        cloudRadius = clearRadius + ringWidth;
        float density = Config.TORNADO_DEBRIS_CLOUD_DENSITY.get().floatValue();
        // Ring attempts for that example at density 1 and full view fade: 18 + 16 + 65.7 / 4.3
        // gives about 49, inside [10, 86].
        int attempts = Mth.clamp((int) Math.round((18.0D + windFraction * 32.0D + ringWidth / 4.3D) * density * viewFade), 10, 86);

        // While a multivortex visual is active the single central cloud is left out, though
        // satellites below still get theirs. Otherwise the foot is drawn first, then the core, the
        // ring and the high column, so the foot takes budget first.
        if (!DynamicStormController.hasActiveMultivortexVisual(storm)) {
            double coreRadius = Mth.clamp(Math.max(visibleRadius * 0.82D, radiusOfMaxWind * 0.44D), 4.0D, 104.0D);
            int coreAttempts = Mth.clamp((int) Math.round((16.0D + windFraction * 28.0D + coreRadius / 4.6D) * density * viewFade), 10, 70);
            spawnDenseDebrisFoot(level, storm, storm.pos, clearRadius, coreRadius, maxWind, density, viewFade);
            spawnDebrisCloudCore(level, storm, storm.pos, coreRadius, maxWind, coreAttempts, 1.0f);
            spawnDebrisCloudAround(level, storm, storm.pos, clearRadius, cloudRadius, maxWind, attempts, 1.0f);
            spawnHighUpdraftDebrisColumn(level, storm, playerPos, maxWind, windFraction, viewFade);
        }

        for (var satellite : state.satelliteTornadoes()) {
            if (satellite == null || satellite.absorbed()) {
                continue;
            }
            Vec3 center = satelliteVisualCenter(level, storm, satellite);
            if (horizontalDistance(center, playerPos) > renderRange) {
                continue;
            }
            double satelliteWind = DynamicStormController.satelliteWindMph(storm, satellite);
            // Satellite clouds are kept small: the clear radius sits in [4, 80], the ring adds 7
            // to 38 blocks, attempts are 2 to 12, and core and ring alpha are scaled to 0.64 and
            // 0.76.
            double satelliteClearRadius = Mth.clamp(satellite.visibleFunnelWidth() + 4.0D, 4.0D, 80.0D);
            double satelliteRadius = satelliteClearRadius + Mth.clamp(DynamicStormController.satelliteRadius(storm, satellite) * 0.28D, 7.0D, 38.0D);
            int satelliteAttempts = Mth.clamp((int) Math.round((3.0D + satelliteWind / 60.0D + (satelliteRadius - satelliteClearRadius) / 8.0D) * density * viewFade), 2, 12);
            spawnDebrisCloudCore(level, storm, center, Mth.clamp(satelliteClearRadius * 0.70D, 2.0D, 20.0D), satelliteWind, satelliteAttempts, 0.64f);
            spawnDebrisCloudAround(level, storm, center, satelliteClearRadius, satelliteRadius, satelliteWind, satelliteAttempts, 0.76f);
        }
    }

    /**
     * Adds a tall lofted debris column above the core of strong vortices. It needs intensity stage
     * HIGHWIND or above, at least 120 mph, and enough vertical lift at the core for a lift
     * fraction above 0.04.
     */
    private static void spawnHighUpdraftDebrisColumn(ClientLevel level, StormObject storm, Vec3 playerPos, double maxWind, double windFraction, double viewFade) {
        if (storm.levelCurIntensityStage < StormObject.STATE_HIGHWIND || maxWind < 120.0D) {
            return;
        }

        var coreWind = TornadoWindField.sample(storm, level, storm.pos);
        double verticalLiftMph = Math.max(0.0D, coreWind.mphVector().y);
        // Lift fraction maps upward core wind from 20 to 80 mph onto [0, 1]; 50 mph gives 0.5.
        double liftFraction = Mth.clamp((verticalLiftMph - 20.0D) / 60.0D, 0.0D, 1.0D);
        if (liftFraction <= 0.04D) {
            return;
        }
        double groundY = vortexGroundY(level, storm.pos);
        // The cloud base is at least 82 blocks above ground and no lower than 22 blocks under
        // weather2's first cloud layer height.
        double cloudBase = Math.max(groundY + 82.0D, ConfigMisc.Cloud_Layer0_Height - 22.0D);
        double stormTop = storm.currentTopYBlock > 0 ? storm.currentTopYBlock : cloudBase + 96.0D;
        // The column top slides from 120 blocks above ground toward just under the storm top as
        // lift grows, held between 72 blocks above ground and 8 below the build limit; a column
        // shorter than 72 blocks draws nothing.
        double targetTop = Mth.clamp(Mth.lerp(liftFraction, groundY + 120.0D, Math.max(cloudBase, stormTop - 8.0D)), groundY + 72.0D, level.getMaxBuildHeight() - 8.0D);
        double columnHeight = targetTop - groundY;
        if (columnHeight < 72.0D || horizontalDistance(storm.pos, playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
            return;
        }

        int attempts = Mth.clamp((int) Math.round((18.0D + liftFraction * 40.0D + windFraction * 22.0D) * viewFade), 12, 60);
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        Vec3 stormMotion = storm.motion == null
                ? Vec3.ZERO
                : new Vec3(storm.motion.x, 0.0D, storm.motion.z);
        long tick = level.getGameTime();
        int shape = tornadoDustShape(storm);

        for (int i = 0; i < attempts; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            // Fraction steps evenly through the attempts so particles stack up the column from
            // bottom to top, the random wave adding at most 5 percent of the height.
            double fraction = (i + 0.42D) / Math.max(1.0D, attempts);
            double spiralBias = storm.ID * 0.00043D + tick * 0.028D * rotationSign + i * 2.3999632297D;
            double phase = spiralBias + level.random.nextDouble() * Math.PI * 2.0D;
            double verticalWave = level.random.nextDouble();
            double y = groundY + columnHeight * Mth.clamp((fraction * (0.82D + liftFraction * 0.18D)) + verticalWave * 0.05D, 0.0D, 1.0D);
            double heightFraction = Mth.clamp((y - groundY) / Math.max(1.0D, columnHeight), 0.0D, 1.0D);
            double profileRadius = Math.max(4.0D, DynamicStormController.radiusOfMaxWind(storm) * 0.46D);
            // Shape, fixed by storm ID, sets the column profile: shape 0 widens slightly with
            // height, 1 narrows, 2 flares most, and 3 wobbles with the phase.
            double radiusShape = switch (shape) {
                case 0 -> 0.78D + heightFraction * 0.18D;
                case 1 -> 1.16D - heightFraction * 0.10D;
                case 2 -> 0.82D + heightFraction * 0.40D;
                default -> 0.96D + Math.sin(phase * 1.6D) * 0.18D;
            };
            double radius = profileRadius * radiusShape * (0.72D + heightFraction * 0.42D);
            double jitterX = (level.random.nextDouble() - 0.5D) * 4.0D;
            double jitterZ = (level.random.nextDouble() - 0.5D) * 4.0D;
            Vec3 samplePos = storm.pos.add(Math.cos(phase) * radius + jitterX, 0.0D, Math.sin(phase) * radius + jitterZ);
            boolean waterPickup = isWaterSurface(level, samplePos);
            Vec3 radial = new Vec3(Math.cos(phase), 0.0D, Math.sin(phase));
            Vec3 tangent = new Vec3(-Math.sin(phase) * rotationSign, 0.0D, Math.cos(phase) * rotationSign);
            Vec3 velocity = tangent.scale(0.10D + maxWind * 0.00045D + liftFraction * 0.08D)
                    .add(radial.scale(-0.018D + heightFraction * 0.014D))
                    .add(stormMotion.scale(0.58D))
                    .add(0.0D, 0.14D + liftFraction * 0.22D, 0.0D);
            float scale = (float) Mth.clamp(7.0D + liftFraction * 6.0D + (1.0D - heightFraction) * 3.0D + verticalWave * 2.0D, 6.0D, 18.0D);
            float alpha = (float) Mth.clamp(0.52D + liftFraction * 0.30D + (1.0D - heightFraction) * 0.18D, 0.46D, 0.90D);
            float dryness = waterPickup ? 0.0F : landDryness(level, samplePos);
            DustTone tone = waterPickup ? waterMistTone(true) : tornadoFootTone(level, samplePos, dryness);
            if (waterPickup) {
                alpha = Mth.clamp(alpha * 0.76f + 0.08f, 0.38f, 0.72f);
            }
            // Max age 62 + (i * 11 mod 48) staggers lifetimes between 62 and 109 ticks so the
            // column does not vanish all at once.
            spawnDebrisCloudParticle(level, new Vec3(samplePos.x, y, samplePos.z), velocity, scale, alpha, tone, 62 + (i * 11 % 48));
        }
    }

    /**
     * Fills the ground footprint under the funnel with low dust. The footprint is the larger of
     * 1.08 clear radii and 1.34 core radii, within [8, 132]; attempts run from 42 to 210 before
     * the shared budget cuts in.
     */
    private static void spawnDenseDebrisFoot(ClientLevel level, StormObject storm, Vec3 center, double clearRadius, double coreRadius, double maxWind, double density, double viewFade) {
        double footprintRadius = Mth.clamp(Math.max(clearRadius * 1.08D, coreRadius * 1.34D), 8.0D, 132.0D);
        int attempts = Mth.clamp((int) Math.round((72.0D + footprintRadius * 1.35D + maxWind * 0.16D) * density * viewFade), 42, 210);
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        Vec3 stormMotion = storm.motion == null
                ? Vec3.ZERO
                : new Vec3(storm.motion.x, 0.0D, storm.motion.z);
        long tick = level.getGameTime();

        for (int i = 0; i < attempts; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            double fraction = (i + 0.5D) / Math.max(1.0D, attempts);
            double spiralBias = storm.ID * 0.00017D + tick * 0.022D * rotationSign + i * 2.3999632297D;
            double angle = spiralBias + level.random.nextDouble() * Math.PI * 2.0D;
            // Square-rooting the even fraction spreads samples uniformly by area across the
            // footprint, while the spiral bias steps the angle each attempt and the random term
            // scatters it.
            double radialFraction = Math.sqrt(fraction);
            double distance = footprintRadius * (0.10D + radialFraction * 0.90D);
            double jitterX = (level.random.nextDouble() - 0.5D) * 3.5D;
            double jitterZ = (level.random.nextDouble() - 0.5D) * 3.5D;
            Vec3 groundSample = center.add(Math.cos(angle) * distance + jitterX, 0.0D, Math.sin(angle) * distance + jitterZ);
            int groundY = vortexGroundY(level, groundSample);
            boolean waterPickup = isWaterSurface(level, groundSample);
            float dryness = waterPickup ? 0.0F : landDryness(level, groundSample);
            // Edge fade stays 1 inside the core radius and falls off beyond it; particles out
            // there rise less and are smaller and fainter.
            double edgeFade = Mth.clamp(1.0D - Math.max(0.0D, distance - coreRadius) / Math.max(1.0D, footprintRadius), 0.0D, 1.0D);
            double heightNoise = level.random.nextDouble();
            // Raising the draw to 1.55 keeps most dust low. The ceiling grows with wind, about
            // 11.2 blocks at 200 mph, before the edge factor of 0.72 to 1.22.
            double height = 0.55D + Math.pow(heightNoise, 1.55D) * (5.5D + maxWind / 35.0D) * (0.72D + edgeFade * 0.50D);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle) * rotationSign, 0.0D, Math.cos(angle) * rotationSign);
            Vec3 velocity = tangent.scale(0.008D + maxWind * 0.0001D)
                    .add(radial.scale(-0.008D - edgeFade * 0.006D))
                    .add(stormMotion.scale(0.34D))
                    .add(0.0D, 0.22D + edgeFade * 0.14D + maxWind * 0.00034D, 0.0D);
            float scale = (float) Mth.clamp(2.0D + edgeFade * 2.6D + heightNoise * 1.7D + dryness * 0.75D, 1.5D, 6.2D);
            float alpha = (float) Mth.clamp(0.52D + edgeFade * 0.18D + dryness * 0.10D, 0.48D, 0.86D);
            DustTone tone = waterPickup ? waterMistTone(false) : tornadoFootTone(level, groundSample, dryness);
            if (waterPickup) {
                alpha = Mth.clamp(alpha * 0.78f, 0.34f, 0.68f);
            }
            spawnDebrisCloudParticle(level, new Vec3(groundSample.x, groundY + 0.28D + height, groundSample.z), velocity, scale, alpha, tone, 72 + (i * 13 % 52));
        }
    }

    /**
     * Fills the inner core around a center with rising debris shaped by the storm's dust shape.
     * Every seventh attempt, starting with the first, is a low dusty foot particle instead of a
     * lofted one.
     */
    private static void spawnDebrisCloudCore(ClientLevel level, StormObject storm, Vec3 center, double coreRadius, double maxWind, int attempts, float intensityScale) {
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        Vec3 stormMotion = storm.motion == null
                ? Vec3.ZERO
                : new Vec3(storm.motion.x, 0.0D, storm.motion.z);
        int shape = tornadoDustShape(storm);
        long tick = level.getGameTime();
        for (int i = 0; i < attempts; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            double fraction = (i + 0.5D) / Math.max(1.0D, attempts);
            double spiralBias = storm.ID * 0.00019D + tick * 0.050D * rotationSign + i * 2.3999632297D;
            double phase = spiralBias + level.random.nextDouble() * Math.PI * 2.0D;
            double shapeFactor = switch (shape) {
                case 0 -> 0.84D + inwardShapeBias(fraction) * 0.16D;
                case 1 -> 1.12D - inwardShapeBias(fraction) * 0.16D;
                case 2 -> 0.76D + inwardShapeBias(fraction) * 0.34D;
                default -> 0.96D + Math.sin(phase * 1.7D + storm.ID * 0.004D) * 0.18D;
            };
            // Distance runs from 18 percent of the core radius at the first attempt to the full
            // radius at the last, then is scaled by the shape factor.
            double distance = coreRadius * (0.18D + Math.pow(fraction, 0.72D) * 0.82D) * shapeFactor;
            double jitterX = (level.random.nextDouble() - 0.5D) * 2.5D;
            double jitterZ = (level.random.nextDouble() - 0.5D) * 2.5D;
            Vec3 groundSample = center.add(Math.cos(phase) * distance + jitterX, 0.0D, Math.sin(phase) * distance + jitterZ);
            int groundY = vortexGroundY(level, groundSample);
            // nearCore is 1 at the center and 0 at the core radius; it raises height, speed, size
            // and opacity toward the middle.
            double nearCore = Mth.clamp(1.0D - distance / Math.max(1.0D, coreRadius), 0.0D, 1.0D);
            double shapeHeight = switch (shape) {
                case 0 -> 0.78D + nearCore * 0.18D;
                case 1 -> 1.22D - nearCore * 0.10D;
                case 2 -> 0.92D + nearCore * 0.40D;
                default -> 0.96D + Math.sin(phase * 1.35D + tick * 0.010D) * 0.22D;
            };
            boolean waterPickup = isWaterSurface(level, groundSample);
            double dryness = waterPickup ? 0.0D : landDryness(level, groundSample);
            // Height limit grows with wind and closeness to the center: 180 mph at nearCore 0.5
            // with shape height 1 and dryness 0 gives 5 + 10 + 5 = 20, within [8, 42].
            double heightLimit = Mth.clamp((5.0D + maxWind / 18.0D + nearCore * 10.0D) * shapeHeight * (waterPickup ? 1.16D : 1.0D + dryness * 0.34D), 8.0D, 42.0D);
            double heightWave = level.random.nextDouble();
            boolean dustyFoot = i % 7 == 0;
            // Foot particles stay under 5.5 blocks with a strong low bias; lofted ones start at
            // 3.5 blocks and spread nearly evenly up to the limit.
            double height = dustyFoot
                    ? Math.pow(Mth.clamp(heightWave, 0.0D, 1.0D), 2.1D) * Math.min(5.5D, heightLimit)
                    : 3.5D + Math.pow(Mth.clamp(heightWave, 0.0D, 1.0D), 0.92D) * heightLimit;
            Vec3 pos = new Vec3(groundSample.x, groundY + 0.30D + height, groundSample.z);
            Vec3 radial = new Vec3(Math.cos(phase), 0.0D, Math.sin(phase));
            Vec3 tangent = new Vec3(-Math.sin(phase) * rotationSign, 0.0D, Math.cos(phase) * rotationSign);
            double gust = 0.92D + 0.12D * Math.sin(phase * 2.1D + tick * 0.032D);
            Vec3 velocity = tangent.scale((0.012D + maxWind * 0.00012D + nearCore * 0.006D) * gust)
                    .add(radial.scale(-0.006D - nearCore * 0.010D))
                    .add(stormMotion.scale(0.34D))
                    .add(0.0D, dustyFoot ? 0.10D + nearCore * 0.06D : 0.38D + nearCore * 0.18D + maxWind * 0.00038D, 0.0D);
            float scale = (float) Mth.clamp((2.4D + coreRadius * 0.10D + nearCore * 3.2D + heightWave * 1.6D) * (1.0D + dryness * 0.12D), 1.8D, 7.5D);
            // intensityScale lowers opacity for satellite clouds, and foot particles get an extra
            // 0.14.
            float alpha = (float) Mth.clamp((0.54D + nearCore * 0.28D + maxWind / 1180.0D + (dustyFoot ? 0.14D : 0.0D) + dryness * 0.10D) * intensityScale, 0.38D, 0.96D);
            DustTone tone = waterPickup
                    ? waterMistTone(height > 4.0D)
                    : dustyFoot
                    ? tornadoFootTone(level, groundSample, (float) dryness)
                    : debrisTone(level, groundSample, true, false, (float) dryness);
            if (waterPickup) {
                alpha = Mth.clamp(alpha * 0.82f + 0.08f, 0.30f, 0.78f);
            }
            spawnDebrisCloudParticle(level, pos, velocity, scale, alpha, tone, 48 + (i * 7 % 46));
        }
    }

    /**
     * Fills the ring between clearRadius and cloudRadius around a center. Each attempt is one of
     * three kinds chosen by index and dust shape: a low ground bowl, a lofted curtain, or a middle
     * layer that is neither.
     */
    private static void spawnDebrisCloudAround(ClientLevel level, StormObject storm, Vec3 center, double clearRadius, double cloudRadius, double maxWind, int attempts, float intensityScale) {
        double rotationSign = DynamicStormController.visualRotationSign(storm);
        Vec3 stormMotion = storm.motion == null
                ? Vec3.ZERO
                : new Vec3(storm.motion.x, 0.0D, storm.motion.z);
        int shape = tornadoDustShape(storm);
        double ringWidth = Math.max(2.0D, cloudRadius - clearRadius);
        long tick = level.getGameTime();
        for (int i = 0; i < attempts; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            double fraction = (i + 0.35D) / Math.max(1.0D, attempts);
            double spiralBias = storm.ID * 0.00031D + tick * 0.036D * rotationSign + i * 2.3999632297D;
            double phase = spiralBias + level.random.nextDouble() * Math.PI * 2.0D;
            // Bowl share by shape: shape 0 takes indices with i mod 5 below 2, two in five; shape
            // 2 takes i mod 6 below 2, one in three; the others take i mod 5 equal to 0, one in
            // five.
            boolean lowGroundBowl = switch (shape) {
                case 0 -> i % 5 < 2;
                case 2 -> i % 6 < 2;
                default -> i % 5 == 0;
            };
            // Non-bowl attempts are lofted for shapes 1 and 3; for shapes 0 and 2 those with i mod
            // 3 equal to 1 stay in the middle layer.
            boolean loftedCurtain = !lowGroundBowl && (shape == 1 || shape == 3 || i % 3 != 1);
            double shapeFactor = switch (shape) {
                case 0 -> 0.90D;
                case 1 -> 1.08D;
                case 2 -> 0.82D + fraction * 0.24D;
                default -> 0.98D + Math.sin(phase * 1.6D + storm.ID * 0.003D) * 0.16D;
            };
            double radialFraction = lowGroundBowl ? 0.18D + fraction * 0.58D : 0.30D + fraction * 0.70D;
            // Bowl particles sit in the inner 18 to 76 percent of the ring and the others from 30
            // percent outward, each scaled by the shape factor and clamped inside the ring.
            double distance = clearRadius + Mth.clamp(radialFraction * shapeFactor, 0.0D, 1.0D) * ringWidth;
            double jitterX = (level.random.nextDouble() - 0.5D) * 3.0D;
            double jitterZ = (level.random.nextDouble() - 0.5D) * 3.0D;
            Vec3 groundSample = center.add(Math.cos(phase) * distance + jitterX, 0.0D, Math.sin(phase) * distance + jitterZ);
            int groundY = vortexGroundY(level, groundSample);
            boolean waterPickup = isWaterSurface(level, groundSample);
            double shapeHeight = switch (shape) {
                case 0 -> 0.78D;
                case 1 -> 1.24D;
                case 2 -> 0.94D + fraction * 0.32D;
                default -> 0.98D + Math.sin(phase * 1.25D + tick * 0.012D) * 0.20D;
            };
            double dryness = waterPickup ? 0.0D : landDryness(level, groundSample);
            // Bowls cap between 2.5 and 7 blocks, curtains between 12 and 36, and the middle layer
            // between 7 and 20, all from wind: at 160 mph the curtain limit is 20 before the shape
            // and dryness factors.
            double heightLimit = (lowGroundBowl ? Mth.clamp(maxWind / 36.0D, 2.5D, 7.0D) : loftedCurtain ? Mth.clamp(maxWind / 8.0D, 12.0D, 36.0D) : Mth.clamp(maxWind / 15.0D, 7.0D, 20.0D)) * shapeHeight * (waterPickup ? 1.10D : 1.0D + dryness * (lowGroundBowl ? 0.18D : 0.30D));
            double heightWave = level.random.nextDouble();
            double height = lowGroundBowl
                    ? Math.pow(Mth.clamp(heightWave, 0.0D, 1.0D), 2.3D) * heightLimit
                    : 3.8D + Math.pow(Mth.clamp(heightWave, 0.0D, 1.0D), 0.88D) * heightLimit;
            Vec3 pos = new Vec3(groundSample.x, groundY + 0.36D + height, groundSample.z);
            // nearWall and outerShelf split the ring position: at the clear radius nearWall is 1,
            // and at the cloud radius outerShelf is 1.
            double nearWall = Mth.clamp(1.0D - (distance - clearRadius) / ringWidth, 0.0D, 1.0D);
            double outerShelf = Mth.clamp((distance - clearRadius) / ringWidth, 0.0D, 1.0D);
            Vec3 radialOut = new Vec3(Math.cos(phase), 0.0D, Math.sin(phase));
            Vec3 tangent = new Vec3(-Math.sin(phase) * rotationSign, 0.0D, Math.cos(phase) * rotationSign);
            double gust = 0.90D + 0.14D * Math.sin(phase * 2.6D + tick * 0.026D);
            double verticalLift = lowGroundBowl
                    ? 0.10D + nearWall * 0.05D
                    : loftedCurtain
                    ? 0.34D + nearWall * 0.16D + maxWind * 0.00042D
                    : 0.26D + nearWall * 0.13D + maxWind * 0.00034D;
            Vec3 velocity = tangent.scale((0.010D + maxWind * 0.00012D + nearWall * 0.006D) * gust)
                    .add(radialOut.scale(0.003D + outerShelf * 0.008D))
                    .add(stormMotion.scale(0.34D))
                    .add(0.0D, verticalLift, 0.0D);
            float scale = (float) Mth.clamp(((lowGroundBowl ? 2.8D : loftedCurtain ? 2.4D : 2.0D) + ringWidth * 0.055D + outerShelf * 1.8D + heightWave * 1.5D) * (1.0D + dryness * 0.12D), 1.5D, 7.0D);
            float alpha = (float) Mth.clamp(((lowGroundBowl ? 0.42D : loftedCurtain ? 0.30D : 0.27D) + nearWall * 0.13D + outerShelf * 0.08D + maxWind / 1420.0D + dryness * 0.08D) * intensityScale, 0.24D, 0.74D);
            // Bowl particles are drawn larger and a little more opaque, though their alpha is
            // capped at 0.62 instead of 0.74.
            if (lowGroundBowl) {
                scale = Mth.clamp(scale * 1.12f, 1.8f, 7.5f);
                alpha = Mth.clamp(alpha + 0.06f, 0.20f, 0.62f);
            }
            DustTone tone = waterPickup
                    ? waterMistTone(loftedCurtain || height > 5.0D)
                    : lowGroundBowl
                    ? tornadoFootTone(level, groundSample, (float) dryness)
                    : debrisTone(level, groundSample, false, loftedCurtain, (float) dryness);
            if (waterPickup) {
                alpha = Mth.clamp(alpha * 0.78f + 0.07f, 0.18f, 0.56f);
            }
            spawnDebrisCloudParticle(level, pos, velocity, scale, alpha, tone, 54 + (i * 7 % 42));
        }
    }

    /**
     * Picks one of four dust shapes from the storm ID; floorMod keeps negative IDs in 0 to 3, so
     * ID -1 maps to 3.
     */
    private static int tornadoDustShape(StormObject storm) {
        return (int) Math.floorMod(storm.ID, 4L);
    }

    /**
     * Returns 1 at fraction 0 and 0 at fraction 1, so the shape factors that use it weigh the
     * first attempts most.
     */
    private static double inwardShapeBias(double fraction) {
        return Mth.clamp(1.0D - fraction, 0.0D, 1.0D);
    }

    /**
     * Scores from 0 to 1 how dusty the ground under a point is. Other surfaces start at 0.46, sand
     * at 0.82 and soil or grass at 0.42; biomes without precipitation add 0.24, rain at the point
     * or thunder anywhere takes off 0.46, and temperature adds between -0.08 and 0.16.
     */
    private static float landDryness(ClientLevel level, Vec3 pos) {
        BlockPos surface = BlockPos.containing(pos.x, vortexGroundY(level, pos), pos.z);
        // The state comes from surfaceState, which looks one block down when the ground position
        // is air.
        BlockState state = surfaceState(level, pos);
        // Wet, muddy or snowy ground raises no dry dust.
        if (state.getFluidState().is(FluidTags.WATER)
                || state.is(Blocks.WATER)
                || level.getFluidState(surface.below()).is(FluidTags.WATER)
                || state.is(Blocks.MUD) || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) {
            return 0.0f;
        }
        float dryness = 0.46f;
        if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)) {
            dryness = 0.82f;
        }
        if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)) {
            dryness = 0.42f;
        }
        Biome biome = level.getBiome(surface).value();
        if (!biome.hasPrecipitation()) {
            dryness += 0.24f;
        }
        if (level.isRainingAt(surface) || level.isThundering()) {
            dryness -= 0.46f;
        }
        float temperature = biome.getBaseTemperature();
        // Example: sand in a biome without precipitation at temperature 2.0 and no rain gives 0.82
        // + 0.24 + min(0.2048, 0.16) = 1.22, clamped to 1.0. Grass in the rain at temperature 0.8
        // gives 0.42 - 0.46 + 0.0128, clamped to 0.
        dryness += Mth.clamp((temperature - 0.72f) * 0.16f, -0.08f, 0.16f);
        return Mth.clamp(dryness, 0.0f, 1.0f);
    }

    /**
     * Treats a point as over water when the block at vortex ground height holds water or the block
     * under it does.
     */
    private static boolean isWaterSurface(ClientLevel level, Vec3 pos) {
        BlockPos surface = BlockPos.containing(pos.x, vortexGroundY(level, pos), pos.z);
        BlockState state = level.getBlockState(surface);
        return state.getFluidState().is(FluidTags.WATER)
                || state.is(Blocks.WATER)
                || level.getFluidState(surface.below()).is(FluidTags.WATER);
    }

    /**
     * Pale blue-grey mist replaces soil tones where a vortex picks up water; lofted mist is the
     * lighter of the two.
     */
    private static DustTone waterMistTone(boolean lofted) {
        return lofted ? new DustTone(0.80f, 0.83f, 0.86f) : new DustTone(0.70f, 0.75f, 0.80f);
    }

    /**
     * Spawns one debris cloud particle against the shared debris budget. The counter rises even
     * when the vanilla fallback is used, and scale is clamped to [0.8, 5.5], so larger caller
     * values such as the high column's 6 to 18 render at 5.5.
     */
    private static void spawnDebrisCloudParticle(ClientLevel level, Vec3 pos, Vec3 velocity, float scale, float alpha, DustTone tone, int maxAge) {
        if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
            return;
        }
        debrisCloudSpawnedThisTick++;
        if (!spawnWeather2Particle(level, pos, velocity, ParticleRegistry.cloud256, Mth.clamp(scale, 0.8f, 5.5f), tone.red(), tone.green(), tone.blue(), alpha, maxAge, 0.12f)) {
            level.addParticle(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * For each sub-vortex within range, ticks its funnel renderer and, when debris clouds are on,
     * spawns a helix of dust around its ground center. Running out of debris budget ends the whole
     * method, not just the current sub-vortex.
     */
    private static void spawnSubVortexVisuals(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.MULTIVORTEX_ENABLED.get() || !Config.VISUALS_ENABLED.get()) {
            return;
        }
        if (storm.pos.distanceTo(playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
            return;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double rotationSign = DynamicStormController.rotationSign(storm);
        TornadoWindField.maxWindMph(storm);
        for (var vortex : state.subVortices()) {
            Vec3 center = TornadoWindField.subVortexGroundCenter(level, storm, vortex, storm.pos.y);
            if (center.distanceTo(playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
                continue;
            }
            // Intensity is floored at 0.05 so faint sub-vortices still get a little lift and
            // opacity.
            double intensity = Math.max(0.05D, vortex.intensityFraction());
            double subVortexWind = DynamicStormController.subVortexWindMph(storm, vortex);
            SatelliteTornadoFunnelRenderer.tickSubVortex(level, storm, vortex, center, subVortexWind, rotationSign);
            if (!Config.TORNADO_DEBRIS_CLOUD_ENABLED.get()) {
                continue;
            }
            double subvortexRadius = Mth.clamp(DynamicStormController.radiusOfMaxWind(storm) * vortex.radiusFraction() * 0.30D, 3.0D, 24.0D);
            // Attempts: intensity 0.5 and 156 mph give 5 + round(5 + 2) = 12, inside [6, 20].
            int cloudAttempts = Mth.clamp(5 + (int) Math.round(intensity * 10.0D + subVortexWind / 78.0D), 6, 20);
            for (int i = 0; i < cloudAttempts; i++) {
                if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                    return;
                }
                double angle = Math.toRadians(vortex.orbitDegrees()) + level.random.nextDouble() * Math.PI * 2.0D;
                // Particles sit from 0.8 blocks out to the sub-vortex radius, which is 0.30 of the
                // parent's radius of maximum wind times the sub-vortex radius fraction, within [3,
                // 24].
                double distance = 0.8D + Math.sqrt(level.random.nextDouble()) * subvortexRadius;
                double helixTurn = angle + level.random.nextDouble() * 1.4D;
                double height = 2.0D + Math.pow(level.random.nextDouble(), 0.9D) * Mth.clamp(6.0D + subVortexWind / 16.0D, 8.0D, 28.0D);
                Vec3 pos = center.add(Math.cos(helixTurn) * distance, 0.45D + height, Math.sin(helixTurn) * distance);
                Vec3 radial = new Vec3(Math.cos(helixTurn), 0.0D, Math.sin(helixTurn));
                Vec3 tangent = new Vec3(-Math.sin(helixTurn) * rotationSign, 0.0D, Math.cos(helixTurn) * rotationSign);
                Vec3 velocity = tangent.scale(0.012D + intensity * 0.014D + subVortexWind * 0.0001D)
                        .add(radial.scale(-0.006D - intensity * 0.008D))
                        .add(0.0D, 0.20D + intensity * 0.12D + subVortexWind * 0.00028D, 0.0D);
                float scale = (float) Mth.clamp(1.8D + subvortexRadius * 0.12D + intensity * 1.8D + subVortexWind / 170.0D + level.random.nextDouble() * 0.9D, 1.4D, 5.5D);
                float alpha = (float) Mth.clamp(0.34D + intensity * 0.24D + subVortexWind / 1800.0D, 0.28D, 0.66D);
                boolean waterPickup = isWaterSurface(level, pos);
                float dryness = waterPickup ? 0.0f : landDryness(level, pos);
                // Water and dryness are sampled under the particle's own position, and mist is the
                // lighter tone above 5 blocks.
                DustTone tone = waterPickup ? waterMistTone(height > 5.0D) : debrisTone(level, pos, true, false, dryness);
                spawnSubVortexCloudParticle(level, pos, velocity, scale, alpha, tone, 26 + level.random.nextInt(34));
            }
        }
    }

    /**
     * Same as spawnDebrisCloudParticle but with a wind weight of 0, which effectiveWindWeight
     * turns into LOCAL_PARTICLE_WIND_WEIGHT.
     */
    private static void spawnSubVortexCloudParticle(ClientLevel level, Vec3 pos, Vec3 velocity, float scale, float alpha, DustTone tone, int maxAge) {
        if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
            return;
        }
        debrisCloudSpawnedThisTick++;
        if (!spawnWeather2Particle(level, pos, velocity, ParticleRegistry.cloud256, Mth.clamp(scale, 0.8f, 5.5f), tone.red(), tone.green(), tone.blue(), alpha, maxAge, 0.0f)) {
            level.addParticle(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Draws ground-hugging dust rings orbiting a vortex of at least 125 mph and stage FORMING,
     * with more and brighter rings before touchdown, and drives the condensation ring as the
     * funnel nears the ground.
     */
    private static void spawnPreTouchdownMultiVortexRing(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.MULTIVORTEX_ENABLED.get() || !Config.TORNADO_DEBRIS_CLOUD_ENABLED.get() || storm == null || storm.pos == null) {
            return;
        }
        double parentWind = TornadoWindField.maxWindMph(storm);
        if (parentWind < 125.0D || storm.levelCurIntensityStage < StormObject.STATE_FORMING) {
            return;
        }
        double renderRange = Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get();
        if (horizontalDistance(storm.pos, playerPos) > renderRange) {
            return;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        long tick = level.getGameTime();
        double groundY = vortexGroundY(level, storm.pos) + 0.42D;
        double lowerLift = DynamicStormController.mainFunnelGroundLift(storm, 0, 2);
        double funnelBaseHeight = Math.max(0.0D, storm.pos.y - groundY);
        // Approach is 1 when the funnel base sits on the ground and falls to 0 as lift or base
        // height grows: lift 0 with a base 50 blocks up gives 1 - 12 / 42, about 0.71.
        double approach = Mth.clamp(1.0D - Math.max(lowerLift, funnelBaseHeight * 0.24D) / 42.0D, 0.0D, 1.0D);
        // Above 0.10 the vortex counts as before touchdown, with brighter, taller rings; at 0.10
        // or below a fixed pair of fainter rings is drawn.
        boolean preTouchdown = approach > 0.10D;
        boolean postTouchdown = !preTouchdown;
        if (!preTouchdown && !postTouchdown) {
            return;
        }

        // Before touchdown two rings are drawn, or three once the vortex has two or more
        // sub-vortices.
        int ringCount = preTouchdown
                ? Mth.clamp(2 + Math.min(1, state.subVortices().size() / 2), 2, 3)
                : 2;
        // Orbit radius is 1.35 radii of maximum wind, at least 10 and clamped to [9, 54].
        double orbitRadius = Mth.clamp(Math.max(10.0D, DynamicStormController.radiusOfMaxWind(storm) * 1.35D), 9.0D, 54.0D);
        double ringWidth = Mth.clamp(orbitRadius * (preTouchdown ? 0.17D : 0.23D), 1.8D, 9.0D);
        double phase = storm.ID * 0.00071D + tick * 0.075D * DynamicStormController.visualRotationSign(storm);
        float baseAlpha = preTouchdown ? 0.30f + (float) approach * 0.24f : 0.16f;
        float baseScale = preTouchdown ? 2.6f + (float) parentWind * 0.006f : 2.2f;
        int samples = preTouchdown ? 24 : 18;
        // condensationRingIntensity is called only before touchdown; after touchdown the intensity
        // is 0 and the ring maps are left as they are this tick.
        float condensationIntensity = preTouchdown ? condensationRingIntensity(storm.ID, tick, (float) approach) : 0.0f;

        for (int ring = 0; ring < ringCount; ring++) {
            // Rings are spaced evenly around the circle and turn with game time, each nudged by an
            // offset fixed by storm ID and ring index.
            double ringAngle = phase + ring * (Math.PI * 2.0D / ringCount) + Math.sin(storm.ID * 0.0013D + ring * 1.7D) * 0.22D;
            // Each ring sits further out: 0.72, 0.88 and 1.04 orbit radii.
            double radius = orbitRadius * (0.72D + ring * 0.16D);
            for (int i = 0; i < samples; i++) {
                if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                    return;
                }
                double fraction = (double) i / samples;
                double angle = ringAngle + fraction * Math.PI * 2.0D;
                double wave = Math.sin(angle * 2.0D + tick * 0.045D + ring * 1.4D) * ringWidth * 0.40D;
                double distance = radius + wave;
                Vec3 groundSample = storm.pos.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
                int sampleGroundY = vortexGroundY(level, groundSample);
                boolean waterPickup = isWaterSurface(level, groundSample);
                float localDryness = waterPickup ? 0.0f : landDryness(level, groundSample);
                double y = sampleGroundY + (preTouchdown
                        ? 0.48D + Math.sin(angle * 3.0D + tick * 0.060D) * 0.38D
                        : 0.34D);
                Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                Vec3 tangent = new Vec3(-Math.sin(angle) * DynamicStormController.visualRotationSign(storm), 0.0D, Math.cos(angle) * DynamicStormController.visualRotationSign(storm));
                Vec3 velocity = tangent.scale(preTouchdown ? 0.018D + parentWind * 0.0001D : 0.012D + parentWind * 0.00008D)
                        .add(radial.scale(preTouchdown ? 0.004D : 0.002D))
                        .add(storm.motion == null ? Vec3.ZERO : new Vec3(storm.motion.x, 0.0D, storm.motion.z).scale(0.24D))
                        .add(0.0D, preTouchdown ? 0.16D + approach * 0.10D : 0.11D, 0.0D);
                // Alpha follows sin(fraction * pi): 0.72 of the base at the ring's starting angle
                // and the full base halfway round.
                float alpha = Mth.clamp(baseAlpha * (0.72f + 0.28f * (float) Math.sin(fraction * Math.PI)), 0.08f, 0.62f);
                float scale = Mth.clamp(baseScale * (0.78f + ring * 0.10f) * (1.0f + localDryness * 0.10f), 1.6f, 4.8f);
                DustTone tone;
                if (waterPickup) {
                    tone = waterMistTone(preTouchdown);
                    alpha *= 0.82f;
                } else {
                    tone = debrisTone(level, groundSample, true, false, localDryness);
                }
                spawnDebrisCloudParticle(level, new Vec3(groundSample.x, y, groundSample.z), velocity, scale, alpha, tone, preTouchdown ? 34 + ring * 8 : 28 + ring * 7);
            }
        }

        if (condensationIntensity > 0.01f) {
            spawnCondensationRing(level, storm, playerPos, orbitRadius * 0.82D, condensationIntensity, parentWind);
        }
    }

    /**
     * Drops start and completed entries older than 120 ticks, then any stored approach for a storm
     * with neither. Between ticks an approach therefore survives only while its storm has a ring
     * running or recently finished, so for other storms condensationRingIntensity finds no
     * previous value.
     */
    private static void cleanupCondensationTracking(long gameTime) {
        CONDENSATION_RING_START_TICKS.entrySet().removeIf(entry -> gameTime - entry.getValue() > 120L);
        CONDENSATION_RING_COMPLETED_TICKS.entrySet().removeIf(entry -> gameTime - entry.getValue() > 120L);
        LAST_TORNADO_APPROACH.keySet().removeIf(stormId -> !CONDENSATION_RING_START_TICKS.containsKey(stormId) && !CONDENSATION_RING_COMPLETED_TICKS.containsKey(stormId));
    }

    // Fires once when the funnel approach crosses the trigger, then fades in and out over a per-storm duration.
    private static float condensationRingIntensity(long stormId, long tick, float approach) {
        // Returns a 0 to 1 intensity for a storm's condensation ring and updates the three
        // tracking maps. A ring starts when approach is at least the 0.72 trigger and the storm
        // has neither a running nor a completed ring; cleanup leaves no stored approach for such
        // storms, so the previous-value test then passes. Approach below 0.42 clears the completed
        // entry and cancels a ring that is still running.
        float trigger = 0.72f;
        Float previous = LAST_TORNADO_APPROACH.put(stormId, approach);
        Long start = CONDENSATION_RING_START_TICKS.get(stormId);
        Long completed = CONDENSATION_RING_COMPLETED_TICKS.get(stormId);
        if (approach < 0.42f) {
            CONDENSATION_RING_COMPLETED_TICKS.remove(stormId);
            if (start == null) {
                LAST_TORNADO_APPROACH.remove(stormId);
            }
            completed = null;
        }
        if (start == null && completed == null && approach >= trigger && (previous == null || previous < trigger)) {
            start = tick;
            CONDENSATION_RING_START_TICKS.put(stormId, start);
        }
        if (start == null) {
            return 0.0f;
        }
        // Duration is 60 plus the storm ID mod 41, so 60 to 100 ticks; ID 100 gives 78.
        long duration = 60L + Math.floorMod(stormId, 41L);
        long age = tick - start;
        // At the end of its duration the ring moves from started to completed, which blocks a new
        // ring until that entry expires or the approach drops below 0.42.
        if (age >= duration) {
            CONDENSATION_RING_START_TICKS.remove(stormId);
            CONDENSATION_RING_COMPLETED_TICKS.put(stormId, tick);
            return 0.0f;
        }
        if (approach < 0.42f) {
            CONDENSATION_RING_START_TICKS.remove(stormId);
            CONDENSATION_RING_COMPLETED_TICKS.remove(stormId);
            LAST_TORNADO_APPROACH.remove(stormId);
            return 0.0f;
        }
        // Fades in over the first 18 percent and out over the last 24 percent: at age 39 of 78,
        // progress 0.5 gives full intensity; at age 7, progress about 0.09 gives about 0.5.
        float progress = (float) age / duration;
        float fadeIn = Mth.clamp(progress / 0.18f, 0.0f, 1.0f);
        float fadeOut = Mth.clamp((1.0f - progress) / 0.24f, 0.0f, 1.0f);
        return Mth.clamp(fadeIn * fadeOut, 0.0f, 1.0f);
    }

    /**
     * Spawns 32 evenly spaced mist particles in a slowly turning, slightly wobbling ring around
     * the vortex, drawn from the debris budget. Higher intensity raises them, speeds their rise,
     * and makes them larger and more opaque.
     */
    private static void spawnCondensationRing(ClientLevel level, StormObject storm, Vec3 playerPos, double radius, float intensity, double parentWind) {
        if (horizontalDistance(storm.pos, playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
            return;
        }
        long tick = level.getGameTime();
        int samples = 32;
        for (int i = 0; i < samples; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            double angle = storm.ID * 0.0021D + tick * 0.030D + i * Math.PI * 2.0D / samples;
            double wobble = Math.sin(angle * 3.0D + tick * 0.040D) * radius * 0.035D;
            Vec3 sample = storm.pos.add(Math.cos(angle) * (radius + wobble), 0.0D, Math.sin(angle) * (radius + wobble));
            int groundY = vortexGroundY(level, sample);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle) * DynamicStormController.visualRotationSign(storm), 0.0D, Math.cos(angle) * DynamicStormController.visualRotationSign(storm));
            Vec3 velocity = tangent.scale(0.014D + parentWind * 0.00008D).add(radial.scale(-0.004D)).add(0.0D, 0.16D + intensity * 0.10D, 0.0D);
            spawnDebrisCloudParticle(level, new Vec3(sample.x, groundY + 1.2D + intensity * 1.4D, sample.z), velocity, 4.0f + intensity * 2.5f, 0.16f + intensity * 0.20f, waterMistTone(true), 46);
        }
    }

    /**
     * For each horizontal vortex of a storm within range, ticks its funnel renderer and spawns a
     * dust skirt under it.
     */
    private static void spawnHorizontalVortexVisuals(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.HORIZONTAL_VORTICES_ENABLED.get() || !Config.VISUALS_ENABLED.get()) {
            return;
        }
        if (storm.pos.distanceTo(playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
            return;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double rotationSign = DynamicStormController.rotationSign(storm);
        double parentWind = TornadoWindField.maxWindMph(storm);
        double parentRadius = DynamicStormController.baseRadiusForWind(storm);
        for (DynamicStormState.HorizontalVortex vortex : state.horizontalVortices()) {
            Vec3 center = TornadoWindField.horizontalVortexGroundCenter(level, storm, vortex, storm.pos.y);
            if (center.distanceTo(playerPos) > Config.TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS.get()) {
                continue;
            }
            SatelliteTornadoFunnelRenderer.tickHorizontalVortex(level, storm, vortex, center, parentRadius, parentWind, rotationSign);
            spawnHorizontalVortexDust(level, storm, vortex, center, parentRadius, parentWind, rotationSign);
        }
    }

    /**
     * Spawns a small skirt of ground dust under a horizontal vortex, with attempts spaced evenly
     * around the skirt and turning with game time. Intensity is floored at 0.08, and attempts are
     * 2 + ceil(intensity * 4), so 3 at the floor and 6 at full intensity.
     */
    private static void spawnHorizontalVortexDust(ClientLevel level, StormObject storm, DynamicStormState.HorizontalVortex vortex, Vec3 elevatedCenter, double parentRadius, double parentWind, double rotationSign) {
        if (!Config.TORNADO_DEBRIS_CLOUD_ENABLED.get() || debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
            return;
        }
        double intensity = Mth.clamp(vortex.intensityFraction(), 0.08D, 1.0D);
        double groundY = vortexGroundY(level, elevatedCenter);
        Vec3 groundCenter = new Vec3(elevatedCenter.x, groundY + 0.38D, elevatedCenter.z);
        // Skirt radius comes from the parent radius times the vortex length fraction plus a little
        // of the orbit radius, clamped to [1.8, 7.5].
        double skirtRadius = Mth.clamp(parentRadius * vortex.lengthFraction() * 0.20D + vortex.orbitRadius() * 0.04D, 1.8D, 7.5D);
        int attempts = Mth.clamp(2 + (int) Math.ceil(intensity * 4.0D), 3, 8);
        long tick = level.getGameTime();
        for (int i = 0; i < attempts; i++) {
            if (debrisCloudSpawnedThisTick >= Config.TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK.get()) {
                return;
            }
            double angle = Math.toRadians(vortex.orbitDegrees()) + tick * 0.045D * rotationSign + i * Math.PI * 2.0D / attempts;
            double distance = skirtRadius * (0.45D + level.random.nextDouble() * 0.55D);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.z * rotationSign, 0.0D, radial.x * rotationSign);
            Vec3 sample = groundCenter.add(radial.scale(distance));
            boolean waterPickup = isWaterSurface(level, sample);
            float dryness = waterPickup ? 0.0f : landDryness(level, sample);
            DustTone tone = waterPickup ? waterMistTone(false) : tornadoFootTone(level, sample, dryness);
            double height = 1.8D + level.random.nextDouble() * (4.0D + intensity * 7.0D);
            // Height is measured from the ground under the sample itself, not under the vortex
            // center.
            Vec3 pos = new Vec3(sample.x, vortexGroundY(level, sample) + 0.34D + height, sample.z);
            Vec3 velocity = tangent.scale(0.010D + intensity * 0.012D + parentWind * 0.00006D)
                    .add(radial.scale(-0.005D - intensity * 0.006D))
                    .add(0.0D, 0.19D + intensity * 0.13D + parentWind * 0.00024D, 0.0D);
            float scale = (float) Mth.clamp(1.2D + intensity * 1.5D + dryness * 0.5D + level.random.nextDouble() * 0.7D, 1.0D, 3.4D);
            float alpha = (float) Mth.clamp(0.18D + intensity * 0.18D + dryness * 0.08D, 0.16D, 0.42D);
            if (waterPickup) {
                alpha *= 0.72f;
            }
            spawnDebrisCloudParticle(level, pos, velocity, scale, alpha, tone, 28 + level.random.nextInt(20));
        }
    }

    /**
     * Throws sticks around the main funnel when stick debris is on, the vortex is within stick
     * range, and no multivortex visual is active. Attempts are wind / 85 truncated, from 1 to 4:
     * 200 mph gives 2.
     */
    private static void spawnMainTornadoStickDebris(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.STICK_DEBRIS_ENABLED.get() || storm.pos.distanceTo(playerPos) > Config.STICK_DEBRIS_RENDER_RANGE_BLOCKS.get()) {
            return;
        }
        if (DynamicStormController.hasActiveMultivortexVisual(storm)) {
            return;
        }
        double radius = Math.max(4.0D, DynamicStormController.radiusOfMaxWind(storm));
        double maxRadius = Math.max(radius + 2.0D, DynamicStormController.baseRadiusForWind(storm) * 0.72D);
        int attempts = Mth.clamp((int) (TornadoWindField.maxWindMph(storm) / 85.0D), 1, 4);
        // Main funnel sticks use 0.55 of the sub-vortex stick density as their chance.
        float density = Config.SUB_VORTEX_STICK_DENSITY.get().floatValue() * 0.55f;
        double rotationSign = DynamicStormController.rotationSign(storm);
        for (int i = 0; i < attempts; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            // Sticks start in the band from the radius of maximum wind out to 0.72 of the
            // wind-based radius, a band at least 1 block wide.
            double distance = radius + level.random.nextDouble() * Math.max(1.0D, maxRadius - radius);
            // Every stick uses the ground under the storm center, rising 1 to 19 blocks above it.
            int groundY = vortexGroundY(level, storm.pos);
            Vec3 pos = new Vec3(
                    storm.pos.x + Math.cos(angle) * distance,
                    groundY + 1.0D + level.random.nextDouble() * 18.0D,
                    storm.pos.z + Math.sin(angle) * distance
            );
            Vec3 velocity = new Vec3(-Math.sin(angle) * rotationSign, 0.12D + level.random.nextDouble() * 0.18D, Math.cos(angle) * rotationSign)
                    .scale(0.16D + TornadoWindField.maxWindMph(storm) * 0.0011D);
            if (shouldSpawnStickDebris(level, density, pos)) {
                spawnStickDebris(level, pos, velocity);
            }
        }
    }

    /**
     * Throws sticks around each sub-vortex within stick range, 1 + intensity * 3 truncated
     * attempts, up to 4 at full intensity.
     */
    private static void spawnSubVortexStickDebris(ClientLevel level, StormObject storm, Vec3 playerPos) {
        if (!Config.STICK_DEBRIS_ENABLED.get() || storm.pos.distanceTo(playerPos) > Config.STICK_DEBRIS_RENDER_RANGE_BLOCKS.get()) {
            return;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double rotationSign = DynamicStormController.rotationSign(storm);
        for (var vortex : state.subVortices()) {
            Vec3 center = TornadoWindField.subVortexGroundCenter(level, storm, vortex, storm.pos.y);
            if (center.distanceTo(playerPos) > Config.STICK_DEBRIS_RENDER_RANGE_BLOCKS.get()) {
                continue;
            }
            // The center's own height, floored, serves as ground here rather than a fresh surface
            // lookup.
            int groundY = Mth.floor(center.y);
            int attempts = Mth.clamp(1 + (int) (vortex.intensityFraction() * 3.0f), 1, 4);
            for (int i = 0; i < attempts; i++) {
                double angle = Math.toRadians(vortex.orbitDegrees()) + level.random.nextDouble() * Math.PI * 2.0D;
                double distance = 1.0D + level.random.nextDouble() * Math.max(2.0D, vortex.orbitRadius() * 0.22D);
                Vec3 pos = new Vec3(
                        center.x + Math.cos(angle) * distance,
                        groundY + 0.45D + level.random.nextDouble() * 7.0D,
                        center.z + Math.sin(angle) * distance
                );
                Vec3 velocity = new Vec3(-Math.sin(angle) * rotationSign, 0.15D + level.random.nextDouble() * 0.20D, Math.cos(angle) * rotationSign)
                        .scale(0.24D + vortex.intensityFraction() * 0.18D);
                if (shouldSpawnStickDebris(level, Config.SUB_VORTEX_STICK_DENSITY.get().floatValue(), pos)) {
                    spawnStickDebris(level, pos, velocity);
                }
            }
        }
    }

    /**
     * Spawns visuals for each addon weather event within its type's render range. Squall lines,
     * hurricanes, cyclones, wildfires and flammagenitus have dedicated methods and skip the
     * generic loop; every other type gets particleCountFor particles per tick shaped by its type,
     * plus stick attempts.
     */
    private static void spawnAddonWeatherEvents(ClientLevel level, Vec3 playerPos) {
        for (AddonWeatherEvent event : ClientAddonWeatherEventStore.events()) {
            // Squall lines render out to at least 768 blocks, hurricanes and cyclones to at least
            // 1200 blocks or 2.4 radii, and everything else to 512; line events measure to the
            // nearest point of their segment.
            double renderRange = event.type() == StormSubtype.SQUALL_LINE
                    ? Math.max(768.0D, Config.SUPERCELL_STRUCTURE_RENDER_RANGE_BLOCKS.get().intValue())
                    : event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE
                    ? Math.max(1200.0D, event.radius() * 2.4D)
                    : 512.0D;
            if (distanceToEvent(event, playerPos) > renderRange) {
                continue;
            }
            if (event.type() == StormSubtype.SQUALL_LINE) {
                spawnSquallLineVisual(level, event, playerPos);
                continue;
            }
            if (event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE) {
                spawnTropicalCycloneVisual(level, event, playerPos);
                continue;
            }
            if (event.type() == StormSubtype.WILDFIRE) {
                spawnWildfireVisual(level, event);
                continue;
            }
            if (event.type() == StormSubtype.FLAMMAGENITUS) {
                spawnFlammagenitusVisual(level, event);
                continue;
            }
            int count = particleCountFor(event);
            for (int i = 0; i < count; i++) {
                Vec3 pos = event.isLine() ? randomLineParticle(level, event) : randomVortexParticle(level, event);
                Vec3 velocity = event.isLine() ? lineVelocity(level, event) : swirlVelocity(event, pos);
                if (event.type() == StormSubtype.WATERSPOUT) {
                    // Waterspouts emit low spray and lighter mist through spawnCloud256Particle,
                    // which bypasses the extended rendering switch and has no vanilla fallback, so
                    // without the cloud256 sprite they draw nothing.
                    Vec3 sprayVelocity = new Vec3(velocity.x * 0.45D, 0.035D + level.random.nextDouble() * 0.035D, velocity.z * 0.45D);
                    spawnCloud256Particle(level, pos, sprayVelocity, 1.35f + level.random.nextFloat() * 0.85f, 0.62f, 0.70f, 0.80f, 0.38f, 22, 0.02f);
                    Vec3 mistPos = pos.add(0.0D, 0.18D + level.random.nextDouble() * 0.65D, 0.0D);
                    Vec3 mistVelocity = new Vec3(velocity.x * 0.22D, 0.018D, velocity.z * 0.22D);
                    spawnCloud256Particle(level, mistPos, mistVelocity, 2.1f + level.random.nextFloat() * 1.7f, 0.62f, 0.66f, 0.74f, 0.24f, 28, 0.03f);
                } else if (event.type() == StormSubtype.DUST_DEVIL) {
                    Vec3 dustVelocity = new Vec3(velocity.x, 0.020D + level.random.nextDouble() * 0.030D, velocity.z);
                    DustTone tone = dustTone(level, pos);
                    if (!spawnWeather2Particle(level, pos, dustVelocity, ParticleRegistry.cloud256, 1.1f + level.random.nextFloat() * 1.7f, tone.red(), tone.green(), tone.blue(), 0.38f, 60, 0.12f)) {
                        level.addParticle(ParticleTypes.POOF, pos.x, pos.y, pos.z, dustVelocity.x, dustVelocity.y, dustVelocity.z);
                    }
                } else if (event.type() == StormSubtype.SNOW_DEVIL) {
                    Vec3 snowVelocity = new Vec3(velocity.x * 0.82D, 0.020D + level.random.nextDouble() * 0.035D, velocity.z * 0.82D);
                    if (!spawnWeather2Particle(level, pos, snowVelocity, ParticleRegistry.cloud256, 3.8f + level.random.nextFloat() * 3.2f, 0.86f, 0.90f, 0.96f, 0.46f, 52, 0.08f)) {
                        level.addParticle(ParticleTypes.SNOWFLAKE, pos.x, pos.y, pos.z, snowVelocity.x, snowVelocity.y, snowVelocity.z);
                    }
                } else if (event.type() == StormSubtype.GUSTNADO) {
                    // Gustnado particles get a forward push along the event's motion of 0.09 plus
                    // 0.0012 per mph; with no motion the push is zero.
                    Vec3 forward = event.motion() == null || event.motion().horizontalDistanceSqr() < 1.0E-5D
                            ? Vec3.ZERO
                            : new Vec3(event.motion().x, 0.0D, event.motion().z).normalize().scale(0.09D + event.maxWindMph() * 0.0012D);
                    Vec3 gustVelocity = new Vec3(velocity.x * 0.42D + forward.x, 0.010D + level.random.nextDouble() * 0.026D, velocity.z * 0.42D + forward.z);
                    // A random blend picks each particle's shade between dark grey and a lighter
                    // grey-brown.
                    float darkBlend = level.random.nextFloat();
                    float red = Mth.lerp(darkBlend, 0.22f, 0.52f);
                    float green = Mth.lerp(darkBlend, 0.22f, 0.46f);
                    float blue = Mth.lerp(darkBlend, 0.21f, 0.39f);
                    if (!spawnWeather2Particle(level, pos, gustVelocity, ParticleRegistry.cloud256, 8.5f + level.random.nextFloat() * 7.5f, red, green, blue, 0.58f, 70, 0.22f)) {
                        level.addParticle(ParticleTypes.POOF, pos.x, pos.y, pos.z, gustVelocity.x, gustVelocity.y, gustVelocity.z);
                    }
                } else if (event.type() == StormSubtype.FIRE_WHIRL) {
                    Vec3 fireVelocity = new Vec3(velocity.x * 0.76D, 0.045D + level.random.nextDouble() * 0.085D, velocity.z * 0.76D);
                    // Fire whirl smoke shades from dark grey toward orange-brown with the heat
                    // draw, and about 18 percent of particles also get a flame.
                    float heat = level.random.nextFloat();
                    if (!spawnWeather2Particle(level, pos, fireVelocity, ParticleRegistry.cloud256, 5.8f + level.random.nextFloat() * 6.8f, Mth.lerp(heat, 0.28f, 0.82f), Mth.lerp(heat, 0.22f, 0.43f), Mth.lerp(heat, 0.18f, 0.24f), 0.58f, 54, 0.18f)) {
                        level.addParticle(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, fireVelocity.x, fireVelocity.y, fireVelocity.z);
                    }
                    if (level.random.nextFloat() < 0.18f) {
                        level.addParticle(ParticleTypes.FLAME, pos.x, pos.y, pos.z, fireVelocity.x * 0.35D, fireVelocity.y * 0.35D, fireVelocity.z * 0.35D);
                    }
                } else if (event.type() == StormSubtype.FLOATER_TORNADO) {
                    Vec3 floaterVelocity = new Vec3(velocity.x, 0.018D + level.random.nextDouble() * 0.035D, velocity.z);
                    spawnCloud256Particle(level, pos, floaterVelocity, 5.8f + level.random.nextFloat() * 5.6f, 0.58f, 0.60f, 0.64f, 0.48f, 58, 0.12f);
                } else if (event.type() == StormSubtype.SQUALL_LINE) {
                    Vec3 linePos = new Vec3(pos.x, pos.y + 1.2D + level.random.nextDouble() * 4.0D, pos.z);
                    if (!spawnWeather2Particle(level, linePos, velocity, ParticleRegistry.cloud, 6.0f + level.random.nextFloat() * 4.0f, 0.48f, 0.50f, 0.56f, 0.52f, 46, 0.18f)) {
                        level.addParticle(ParticleTypes.CLOUD, linePos.x, linePos.y, linePos.z, velocity.x, 0.0D, velocity.z);
                    }
                } else {
                    // Landspouts and any type not matched above get brownish cloud particles.
                    Vec3 landspoutVelocity = new Vec3(velocity.x, 0.030D, velocity.z);
                    spawnCloud256Particle(level, pos, landspoutVelocity, 5.6f + level.random.nextFloat() * 3.8f, 0.56f, 0.54f, 0.50f, 0.52f, 48, 0.14f);
                }
                // The stick chance comes from densityFor, which is 0 for types without a stick
                // density, so those never throw sticks. Line events lift sticks a little; vortex
                // events lift them more and speed them up by a quarter.
                if (shouldSpawnStickDebris(level, densityFor(event), pos)) {
                    Vec3 debrisVelocity = event.isLine()
                            ? velocity.add(0.0D, 0.05D + level.random.nextDouble() * 0.04D, 0.0D)
                            : velocity.add(0.0D, 0.10D + level.random.nextDouble() * 0.16D, 0.0D).scale(1.25D);
                    spawnStickDebris(level, pos, debrisVelocity);
                }
            }
        }
    }

    /**
     * Spreads ground-level smoke over a disk of at least 10 blocks radius, count radius / 8 within
     * [6, 26]: radius 100 gives 12. About a quarter of the particles also get a flame.
     */
    private static void spawnWildfireVisual(ClientLevel level, AddonWeatherEvent event) {
        int count = Mth.clamp((int) (event.radius() / 8.0f), 6, 26);
        for (int i = 0; i < count; i++) {
            Vec3 pos = randomFireWeatherParticle(level, event, 0.0D, Math.max(10.0D, event.radius()));
            Vec3 velocity = new Vec3((level.random.nextDouble() - 0.5D) * 0.035D, 0.035D + level.random.nextDouble() * 0.095D, (level.random.nextDouble() - 0.5D) * 0.035D);
            if (!spawnWeather2Particle(level, pos, velocity, ParticleRegistry.cloud256, 8.0f + level.random.nextFloat() * 12.0f, 0.16f, 0.15f, 0.14f, 0.52f, 80, 0.05f)) {
                level.addParticle(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
            }
            if (level.random.nextFloat() < 0.24f) {
                level.addParticle(ParticleTypes.FLAME, pos.x, pos.y + 0.15D, pos.z, velocity.x * 0.30D, velocity.y * 0.18D, velocity.z * 0.30D);
            }
        }
    }

    /**
     * Builds a pyrocumulus cloud over the fire from 10 to 34 large grey particles, count radius /
     * 10. Heights run 18 to 138 blocks, the 0.62 power pushing most toward the top, and all draw
     * from the structure budget.
     */
    private static void spawnFlammagenitusVisual(ClientLevel level, AddonWeatherEvent event) {
        int count = Mth.clamp((int) (event.radius() / 10.0f), 10, 34);
        for (int i = 0; i < count; i++) {
            double height = 18.0D + Math.pow(level.random.nextDouble(), 0.62D) * 120.0D;
            Vec3 pos = randomFireWeatherParticle(level, event, height, event.radius());
            Vec3 velocity = new Vec3((level.random.nextDouble() - 0.5D) * 0.030D, 0.016D + level.random.nextDouble() * 0.055D, (level.random.nextDouble() - 0.5D) * 0.030D);
            float tone = level.random.nextFloat();
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 18.0f + level.random.nextFloat() * 20.0f, Mth.lerp(tone, 0.30f, 0.62f), Mth.lerp(tone, 0.30f, 0.58f), Mth.lerp(tone, 0.32f, 0.62f), 0.34f, 130, 0.02f, ParticleTypes.CLOUD);
        }
    }

    /**
     * Picks a point uniformly over a disk of the given radius around the event and lifts it
     * heightOffset above the local ground.
     */
    private static Vec3 randomFireWeatherParticle(ClientLevel level, AddonWeatherEvent event, double heightOffset, double radius) {
        double angle = level.random.nextDouble() * Math.PI * 2.0D;
        double distance = Math.sqrt(level.random.nextDouble()) * radius;
        Vec3 base = new Vec3(event.position().x + Math.cos(angle) * distance, event.position().y, event.position().z + Math.sin(angle) * distance);
        return new Vec3(base.x, visualY(level, base, heightOffset), base.z);
    }

    /**
     * Draws a squall line as layered bands along a bowed leading edge: rain curtain, shelf cloud,
     * leading lip, rear striations, scud, rain shafts, strong-wind jets and an occasional stick.
     * Particles cluster along the part of the line nearest the player, and counts rise with line
     * length and player proximity.
     */
    private static void spawnSquallLineVisual(ClientLevel level, AddonWeatherEvent event, Vec3 playerPos) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return;
        }
        Vec3 line = end.subtract(start);
        if (line.horizontalDistanceSqr() < 1.0E-5D) {
            return;
        }
        Vec3 axis = new Vec3(line.x, 0.0D, line.z).normalize();
        // Forward follows the event's motion, or a perpendicular to the line when the event has no
        // horizontal motion.
        Vec3 forward = event.motion() != null && event.motion().horizontalDistanceSqr() > 1.0E-5D
                ? new Vec3(event.motion().x, 0.0D, event.motion().z).normalize()
                : new Vec3(-axis.z, 0.0D, axis.x);
        double lineLength = Math.sqrt(line.horizontalDistanceSqr());
        double segmentDistance = distanceToLineSegment(playerPos, start, end);
        // Proximity falls to 0 at max(260, 2.4 radii) from the segment: radius 100 and 120 blocks
        // away gives 1 - 120 / 260, about 0.54.
        float proximity = Mth.clamp((float) (1.0D - segmentDistance / Math.max(260.0D, event.radius() * 2.4D)), 0.0f, 1.0f);
        // centerT is the player's projection onto the line, and visibleLineT centers every band on
        // it.
        double centerT = lineSampleT(playerPos, start, end);
        // Curtain count: a 1160 block line at proximity 0.5 gives 28 + 20 + 12 = 60, inside [30,
        // 72].
        int curtainCount = Mth.clamp(28 + (int) (lineLength / 58.0D) + (int) (proximity * 24.0f), 30, 72);
        int shelfCount = Mth.clamp(14 + (int) (lineLength / 105.0D) + (int) (proximity * 10.0f), 14, 34);
        int lipCount = Mth.clamp(8 + (int) (lineLength / 150.0D), 8, 18);
        int scudCount = Mth.clamp(5 + (int) (lineLength / 180.0D), 5, 14);
        int rainCount = Mth.clamp(18 + (int) (lineLength / 82.0D), 18, 42);
        int striationCount = Mth.clamp(5 + (int) (lineLength / 210.0D), 5, 12);

        for (int i = 0; i < curtainCount; i++) {
            double t = visibleLineT(level, centerT, i, curtainCount, lineLength, 16.0D);
            // Negative forward offsets place bands behind the leading edge; the curtain spans 0.22
            // to 1.57 radii behind it.
            double rearOffset = -event.radius() * (0.22D + level.random.nextDouble() * 1.35D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, rearOffset, 34.0D);
            double height = 12.0D + level.random.nextDouble() * 106.0D;
            Vec3 pos = new Vec3(base.x, visualY(level, base, height), base.z);
            Vec3 velocity = forward.scale(0.075D + event.maxWindMph() * 0.00075D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.025D)).add(0.0D, -0.34D - level.random.nextDouble() * 0.23D, 0.0D);
            TextureAtlasSprite rainSprite = downfallSheetSprite();
            float depth = level.random.nextFloat();
            float grey = Mth.lerp(depth, 0.28f, 0.48f);
            // Curtain particles go straight to the extended renderer rather than through
            // spawnStructureParticle, so the structure budget does not cap them.
            if (!spawnWeather2Particle(level, pos, velocity, rainSprite, 46.0f + level.random.nextFloat() * 46.0f, grey * 0.78f, grey * 0.84f, grey * 0.96f, 0.68f, 62, 0.24f)) {
                level.addParticle(ParticleTypes.RAIN, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
            }
        }

        for (int i = 0; i < shelfCount; i++) {
            double t = visibleLineT(level, centerT, i, shelfCount, lineLength, 28.0D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, -event.radius() * (0.10D + level.random.nextDouble() * 0.52D), 30.0D);
            double wave = Math.sin(level.getGameTime() * 0.018D + i * 0.51D + base.x * 0.006D + base.z * 0.005D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 38.0D + level.random.nextDouble() * 74.0D + wave * 2.5D), base.z);
            Vec3 velocity = forward.scale(0.026D + event.maxWindMph() * 0.00055D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.034D)).add(0.0D, -0.004D + wave * 0.0015D, 0.0D);
            float shade = 0.78f + level.random.nextFloat() * 0.22f;
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 32.0f + level.random.nextFloat() * 34.0f, 0.20f * shade, 0.21f * shade, 0.25f * shade, 0.60f, 154, 0.16f, ParticleTypes.CLOUD);
        }

        for (int i = 0; i < lipCount; i++) {
            double t = visibleLineT(level, centerT, i, lipCount, lineLength, 36.0D);
            // The lip is the only cloud band placed ahead of the edge, 5 to 31 blocks forward.
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, 5.0D + level.random.nextDouble() * 26.0D, 18.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 26.0D + level.random.nextDouble() * 28.0D), base.z);
            Vec3 velocity = forward.scale(0.055D + event.maxWindMph() * 0.00075D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.028D)).add(0.0D, -0.022D, 0.0D);
            float warmEdge = level.random.nextFloat();
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 14.0f + level.random.nextFloat() * 20.0f, Mth.lerp(warmEdge, 0.22f, 0.42f), Mth.lerp(warmEdge, 0.22f, 0.34f), Mth.lerp(warmEdge, 0.22f, 0.29f), 0.60f, 96, 0.20f, ParticleTypes.CLOUD);
        }

        for (int i = 0; i < striationCount; i++) {
            double t = visibleLineT(level, centerT, i, striationCount, lineLength, 54.0D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, -event.radius() * (0.52D + level.random.nextDouble() * 0.58D), 34.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 42.0D + level.random.nextDouble() * 34.0D), base.z);
            Vec3 velocity = forward.scale(0.070D + event.maxWindMph() * 0.00062D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.075D)).add(0.0D, -0.010D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 18.0f + level.random.nextFloat() * 24.0f, 0.18f, 0.19f, 0.23f, 0.46f, 112, 0.18f, ParticleTypes.CLOUD);
        }

        for (int i = 0; i < scudCount; i++) {
            double t = visibleLineT(level, centerT, i, scudCount, lineLength, 58.0D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, -event.radius() * (0.02D + level.random.nextDouble() * 0.42D), 22.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 18.0D + level.random.nextDouble() * 30.0D), base.z);
            Vec3 velocity = forward.scale(0.072D + event.maxWindMph() * 0.00060D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.040D)).add(0.0D, -0.020D + level.random.nextDouble() * 0.010D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud, 6.0f + level.random.nextFloat() * 8.0f, 0.20f, 0.21f, 0.24f, 0.58f, 58, 0.22f, ParticleTypes.CLOUD);
        }

        for (int i = 0; i < rainCount; i++) {
            double t = visibleLineT(level, centerT, i, rainCount, lineLength, 40.0D);
            double rearOffset = -event.radius() * (0.50D + level.random.nextDouble() * 1.10D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, rearOffset, 26.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 4.0D + level.random.nextDouble() * 58.0D), base.z);
            Vec3 velocity = forward.scale(0.040D + event.maxWindMph() * 0.00045D).add(axis.scale((level.random.nextDouble() - 0.5D) * 0.018D)).add(0.0D, -0.20D - level.random.nextDouble() * 0.13D, 0.0D);
            TextureAtlasSprite rainSprite = downfallSheetSprite();
            spawnStructureParticle(level, pos, velocity, rainSprite, 44.0f + level.random.nextFloat() * 52.0f, 0.24f, 0.28f, 0.36f, 0.62f, 62, 0.18f, ParticleTypes.RAIN);
        }

        // Jets appear from 64 mph: 2 + (wind - 58) / 7 truncated, so 64 mph gives 2 and 80 mph
        // gives 5, up to 8. They bunch within 0.18 of the line's middle and 0.92 to 1.38 radii
        // behind the edge.
        int jetCount = event.maxWindMph() >= 64.0f ? Mth.clamp(2 + (int) ((event.maxWindMph() - 58.0f) / 7.0f), 2, 8) : 0;
        for (int i = 0; i < jetCount; i++) {
            double t = Mth.clamp(0.50D + (level.random.nextDouble() - 0.5D) * 0.36D, 0.04D, 0.96D);
            Vec3 base = pointAlongShelf(level, start, end, axis, forward, t, -event.radius() * (0.92D + level.random.nextDouble() * 0.46D), 18.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, 32.0D + level.random.nextDouble() * 26.0D), base.z);
            Vec3 velocity = forward.scale(0.160D + event.maxWindMph() * 0.0012D).add(0.0D, -0.012D, 0.0D);
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, 7.0f + level.random.nextFloat() * 8.0f, 0.18f, 0.20f, 0.25f, 0.44f, 52, 0.24f, ParticleTypes.CLOUD);
        }

        // One stick check per call, using a random point on the straight segment for the range
        // test, while the stick itself appears just ahead of the bowed edge near the ground.
        Vec3 debrisCheck = start.lerp(end, level.random.nextDouble());
        if (shouldSpawnStickDebris(level, densityFor(event), debrisCheck)) {
            Vec3 debrisPos = pointAlongShelf(level, start, end, axis, forward, level.random.nextDouble(), 8.0D + level.random.nextDouble() * 34.0D, 10.0D);
            Vec3 velocity = forward.scale(0.170D + event.maxWindMph() * 0.0014D).add(0.0D, 0.060D + level.random.nextDouble() * 0.080D, 0.0D);
            spawnStickDebris(level, new Vec3(debrisPos.x, visualY(level, debrisPos, 1.0D + level.random.nextDouble() * 6.0D), debrisPos.z), velocity);
        }
    }

    /**
     * Draws a hurricane or cyclone as spiral cloud bands, a dense eyewall and rain sheets. The
     * random generator is reseeded from the event ID on every call, so each tick repeats the same
     * draws and the pattern moves only through the time term.
     */
    private static void spawnTropicalCycloneVisual(ClientLevel level, AddonWeatherEvent event, Vec3 playerPos) {
        Vec3 center = event.position();
        boolean hurricane = event.type() == StormSubtype.HURRICANE;
        Random stableRandom = new Random(event.id() * -7046029254386353131L);
        // Hurricanes get larger minimum sizes: radius at least 260 against 150, eye at least 38
        // against 24, eyewall at least 88 against 54.
        double radius = Math.max(hurricane ? 260.0D : 150.0D, event.radius());
        double eyeRadius = Math.max(hurricane ? 38.0D : 24.0D, radius * (hurricane ? 0.12D : 0.085D));
        double eyewallRadius = Math.max(hurricane ? 88.0D : 54.0D, radius * (hurricane ? 0.30D : 0.22D));
        double playerDistance = horizontalDistance(playerPos, center);
        // Beyond 2.75 radii for a hurricane, or 2.35 for a cyclone, nothing is drawn.
        if (playerDistance > radius * (hurricane ? 2.75D : 2.35D)) {
            return;
        }
        // Proximity is 1 within 1.1 radii and reaches 0 at 2.8 radii: radius 300 with the player
        // 480 blocks away gives 1 - 150 / 510, about 0.71.
        float proximity = Mth.clamp((float) (1.0D - Math.max(0.0D, playerDistance - radius * 1.10D) / Math.max(1.0D, radius * 1.70D)), 0.0f, 1.0f);

        int spiralCount = Mth.clamp((hurricane ? 30 : 20) + (int) (radius / (hurricane ? 42.0D : 48.0D)) + (int) (proximity * (hurricane ? 30.0f : 20.0f)), 22, hurricane ? 92 : 64);
        int eyewallCount = Mth.clamp((hurricane ? 16 : 10) + (int) (radius / 82.0D) + (int) (proximity * (hurricane ? 18.0f : 12.0f)), 10, hurricane ? 42 : 28);
        int rainCount = Mth.clamp((hurricane ? 20 : 14) + (int) (radius / 58.0D) + (int) (proximity * (hurricane ? 22.0f : 16.0f)), 16, hurricane ? 66 : 48);
        double time = level.getGameTime() * (hurricane ? 0.032D : 0.022D) + event.id() * 0.00037D;

        for (int i = 0; i < spiralCount; i++) {
            double angle = stableRandom.nextDouble() * Math.PI * 2.0D;
            double bandRadius = Mth.lerp(Math.pow(stableRandom.nextDouble(), 0.55D), eyeRadius * 1.35D, radius * (hurricane ? 1.38D : 1.22D));
            double spiralWave = Math.sin(angle * (hurricane ? 3.4D : 2.8D) + bandRadius * 0.035D - time * 1.25D);
            // Points in the troughs of the spiral wave are dropped with some probability, carving
            // gaps between bands; hurricanes carve more.
            if (spiralWave < (hurricane ? 0.08D : -0.10D) && stableRandom.nextFloat() < (hurricane ? 0.62f : 0.46f)) {
                continue;
            }
            // The angle winds further with distance from the center and turns slowly with time,
            // which curves the points into spiral arms.
            double wrappedAngle = angle + bandRadius * (hurricane ? 0.0088D : 0.0062D) + time * 0.16D + spiralWave * 0.16D;
            Vec3 base = center.add(Math.cos(wrappedAngle) * bandRadius, 0.0D, Math.sin(wrappedAngle) * bandRadius);
            double height = Mth.lerp(stableRandom.nextDouble(), hurricane ? 46.0D : 34.0D, hurricane ? 148.0D : 112.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, height), base.z);
            Vec3 velocity = hurricaneBandVelocity(event, pos, hurricane ? 0.035D : 0.024D, hurricane ? -0.012D : -0.008D).add(0.0D, hurricane ? -0.001D : 0.002D, 0.0D);
            float shade = 0.72f + stableRandom.nextFloat() * 0.28f;
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, (hurricane ? 34.0f : 22.0f) + stableRandom.nextFloat() * (hurricane ? 54.0f : 32.0f), 0.22f * shade, 0.25f * shade, 0.32f * shade, (hurricane ? 0.50f : 0.38f) + proximity * 0.10f, 172, 0.10f, ParticleTypes.CLOUD);
        }

        for (int i = 0; i < eyewallCount; i++) {
            double angle = stableRandom.nextDouble() * Math.PI * 2.0D + time * (hurricane ? 0.22D : 0.16D);
            double bandRadius = Mth.lerp(stableRandom.nextDouble(), eyeRadius * 1.04D, eyewallRadius);
            Vec3 base = center.add(Math.cos(angle) * bandRadius, 0.0D, Math.sin(angle) * bandRadius);
            double height = Mth.lerp(stableRandom.nextDouble(), hurricane ? 22.0D : 18.0D, hurricane ? 142.0D : 108.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, height), base.z);
            Vec3 velocity = hurricaneBandVelocity(event, pos, hurricane ? 0.070D : 0.046D, hurricane ? -0.020D : -0.014D).add(0.0D, hurricane ? -0.018D : -0.010D, 0.0D);
            float depth = stableRandom.nextFloat();
            spawnStructureParticle(level, pos, velocity, ParticleRegistry.cloud256, (hurricane ? 42.0f : 28.0f) + stableRandom.nextFloat() * (hurricane ? 62.0f : 36.0f), Mth.lerp(depth, hurricane ? 0.16f : 0.22f, hurricane ? 0.34f : 0.42f), Mth.lerp(depth, hurricane ? 0.18f : 0.25f, hurricane ? 0.36f : 0.44f), Mth.lerp(depth, hurricane ? 0.23f : 0.30f, hurricane ? 0.44f : 0.50f), (hurricane ? 0.58f : 0.44f) + proximity * 0.10f, 150, 0.16f, ParticleTypes.CLOUD);
        }

        TextureAtlasSprite rainSprite = downfallSheetSprite();
        for (int i = 0; i < rainCount; i++) {
            double angle = stableRandom.nextDouble() * Math.PI * 2.0D;
            double bandRadius = Mth.lerp(stableRandom.nextDouble(), eyewallRadius * 0.86D, radius * (hurricane ? 1.58D : 1.38D));
            double spiralWave = Math.sin(angle * (hurricane ? 2.8D : 2.25D) + bandRadius * 0.025D - time * 1.08D);
            if (spiralWave < (hurricane ? -0.24D : -0.36D) && stableRandom.nextFloat() < (hurricane ? 0.48f : 0.34f)) {
                continue;
            }
            double wrappedAngle = angle + bandRadius * (hurricane ? 0.0065D : 0.0048D) + time * 0.12D;
            Vec3 base = center.add(Math.cos(wrappedAngle) * bandRadius, 0.0D, Math.sin(wrappedAngle) * bandRadius);
            double height = Mth.lerp(stableRandom.nextDouble(), hurricane ? 8.0D : 10.0D, hurricane ? 116.0D : 86.0D);
            Vec3 pos = new Vec3(base.x, visualY(level, base, height), base.z);
            Vec3 velocity = hurricaneBandVelocity(event, pos, hurricane ? 0.045D : 0.028D, hurricane ? -0.010D : -0.006D).add(0.0D, hurricane ? -0.28D : -0.18D, 0.0D);
            float haze = stableRandom.nextFloat();
            spawnStructureParticle(level, pos, velocity, rainSprite, (hurricane ? 54.0f : 36.0f) + stableRandom.nextFloat() * (hurricane ? 74.0f : 46.0f), Mth.lerp(haze, hurricane ? 0.28f : 0.34f, hurricane ? 0.46f : 0.52f), Mth.lerp(haze, hurricane ? 0.32f : 0.38f, hurricane ? 0.50f : 0.56f), Mth.lerp(haze, hurricane ? 0.44f : 0.50f, hurricane ? 0.62f : 0.68f), (hurricane ? 0.48f : 0.36f) + proximity * 0.16f, 74, 0.18f, ParticleTypes.RAIN);
        }
    }

    /**
     * Combines a spin around the event center that grows with wind, an inflow along the radius
     * where negative values point inward, and 35 percent of the event's horizontal motion.
     * Distance is floored at 0.1 so a point at the center causes no division by zero.
     */
    private static Vec3 hurricaneBandVelocity(AddonWeatherEvent event, Vec3 pos, double spin, double inflow) {
        Vec3 center = event.position();
        Vec3 delta = pos.subtract(center);
        double len = Math.max(0.1D, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
        Vec3 tangent = new Vec3(-delta.z / len, 0.0D, delta.x / len).scale(spin + event.maxWindMph() * 0.00055D);
        Vec3 radial = new Vec3(delta.x / len, 0.0D, delta.z / len).scale(inflow);
        Vec3 motion = event.motion() == null ? Vec3.ZERO : new Vec3(event.motion().x, 0.0D, event.motion().z).scale(0.35D);
        return tangent.add(radial).add(motion);
    }

    /**
     * Returns a point at fraction t along the segment, jittered along the line by up to half of
     * lateralJitter each way and pushed forward by forwardOffset plus the bow at t.
     */
    private static Vec3 pointAlongShelf(ClientLevel level, Vec3 start, Vec3 end, Vec3 axis, Vec3 forward, double t, double forwardOffset, double lateralJitter) {
        double bowOffset = squallLineBowOffset(t, start.distanceTo(end));
        Vec3 base = start.lerp(end, Mth.clamp(t, 0.0D, 1.0D));
        return base.add(axis.scale((level.random.nextDouble() - 0.5D) * lateralJitter))
                .add(forward.scale(forwardOffset + bowOffset));
    }

    /**
     * Lays out the index-th of count samples around centerT, spacingBlocks apart along the line
     * with some jitter. For a 1000 block line and 16 block spacing the step is 0.016, so 30
     * samples span about 0.23 either side of centerT; samples past an end are clamped there and
     * pile up.
     */
    private static double visibleLineT(ClientLevel level, double centerT, int index, int count, double lineLength, double spacingBlocks) {
        double spacing = spacingBlocks / Math.max(1.0D, lineLength);
        double centered = index - (count - 1.0D) * 0.5D;
        double jitter = (level.random.nextDouble() - 0.5D) * spacing * 0.62D;
        return Mth.clamp(centerT + centered * spacing + jitter, 0.0D, 1.0D);
    }

    /**
     * Projects a point onto the segment in the horizontal plane and returns its clamped fraction;
     * a near-zero segment returns the midpoint 0.5.
     */
    private static double lineSampleT(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSqr = segment.x * segment.x + segment.z * segment.z;
        if (lenSqr < 1.0E-5D) {
            return 0.5D;
        }
        return Mth.clamp(((point.x - start.x) * segment.x + (point.z - start.z) * segment.z) / lenSqr, 0.0D, 1.0D);
    }

    /**
     * The bow is a half sine, zero at both ends and full at the middle, with amplitude 0.085 of
     * the line length within [20, 130]; a 1000 block line bows 85 blocks forward at its center.
     */
    private static double squallLineBowOffset(double t, double lineLength) {
        double centerBow = Math.sin(Math.PI * Mth.clamp(t, 0.0D, 1.0D));
        return Math.min(130.0D, Math.max(20.0D, lineLength * 0.085D)) * centerBow;
    }

    /**
     * Line events with both ends measure to their segment; all other events use the 3D distance to
     * their position.
     */
    private static double distanceToEvent(AddonWeatherEvent event, Vec3 pos) {
        if (event.isLine() && event.lineStart() != null && event.lineEnd() != null) {
            return distanceToLineSegment(pos, event.lineStart(), event.lineEnd());
        }
        return event.position().distanceTo(pos);
    }

    /**
     * Returns the strongest proximity to any squall line, reaching 0 at max(360, 2.75 radii) from
     * its segment: for radius 100, a player 180 blocks away gets 0.5.
     */
    private static float squallLineSkyProximity(Vec3 playerPos) {
        float strongest = 0.0f;
        for (AddonWeatherEvent event : ClientAddonWeatherEventStore.events()) {
            if (event.type() != StormSubtype.SQUALL_LINE || event.lineStart() == null || event.lineEnd() == null) {
                continue;
            }
            double distance = distanceToLineSegment(playerPos, event.lineStart(), event.lineEnd());
            float proximity = Mth.clamp((float) (1.0D - distance / Math.max(360.0D, event.radius() * 2.75D)), 0.0f, 1.0f);
            strongest = Math.max(strongest, proximity);
        }
        return strongest;
    }

    /**
     * Horizontal distance from a point to a segment; for a near-zero segment it returns the full
     * 3D distance to the start.
     */
    private static double distanceToLineSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSqr = segment.x * segment.x + segment.z * segment.z;
        if (lenSqr < 1.0E-5D) {
            return point.distanceTo(start);
        }
        double t = Mth.clamp(((point.x - start.x) * segment.x + (point.z - start.z) * segment.z) / lenSqr, 0.0D, 1.0D);
        double x = start.x + segment.x * t;
        double z = start.z + segment.z * t;
        double dx = point.x - x;
        double dz = point.z - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Picks a particle position around a vortex event: uniform over a disk scaled by type, at a
     * type-specific height above the ground under the event center. Gustnados spread widest at
     * 2.85 times the radius.
     */
    private static Vec3 randomVortexParticle(ClientLevel level, AddonWeatherEvent event) {
        double angle = level.random.nextDouble() * Math.PI * 2.0D;
        double height = vortexParticleHeight(level, event);
        double radiusMultiplier = event.type() == StormSubtype.GUSTNADO ? 2.85D : event.type() == StormSubtype.FIRE_WHIRL ? 1.45D : event.type() == StormSubtype.DUST_DEVIL || event.type() == StormSubtype.SNOW_DEVIL ? 1.15D : 1.0D;
        double radius = Math.sqrt(level.random.nextDouble()) * event.radius() * radiusMultiplier;
        double y = vortexGroundY(level, event.position());
        // Landspouts start at least 5.5 blocks or 0.72 radii up, floaters stay at their own height
        // and at least 12 blocks above ground, and others sit 0.2 blocks above it.
        double baseOffset = event.type() == StormSubtype.LANDSPOUT ? Math.max(5.5D, event.radius() * 0.72D) : event.type() == StormSubtype.FLOATER_TORNADO ? Math.max(12.0D, event.position().y - y) : 0.2D;
        Vec3 horizontal = new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        // Moving gustnados smear particles forward along their motion, higher particles further.
        if (event.type() == StormSubtype.GUSTNADO && event.motion() != null && event.motion().horizontalDistanceSqr() > 1.0E-5D) {
            Vec3 forward = new Vec3(event.motion().x, 0.0D, event.motion().z).normalize();
            horizontal = horizontal.add(forward.scale(height * 0.62D + level.random.nextDouble() * event.radius() * 2.2D));
        }
        return new Vec3(event.position().x + horizontal.x, y + baseOffset + height, event.position().z + horizontal.z);
    }

    /**
     * Picks a point along the event's line, offset sideways up to half the radius either way and
     * snapped to ground height. A missing end falls back to the event position, and a zero-length
     * line offsets along x.
     */
    private static Vec3 randomLineParticle(ClientLevel level, AddonWeatherEvent event) {
        Vec3 start = event.lineStart() == null ? event.position() : event.lineStart();
        Vec3 end = event.lineEnd() == null ? event.position() : event.lineEnd();
        Vec3 line = end.subtract(start);
        Vec3 normal = line.horizontalDistanceSqr() < 1.0E-5D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(-line.z, 0.0D, line.x).normalize();
        Vec3 pos = start.lerp(end, level.random.nextDouble()).add(normal.scale((level.random.nextDouble() - 0.5D) * event.radius()));
        int y = vortexGroundY(level, pos);
        return new Vec3(pos.x, y, pos.z);
    }

    /**
     * Tangential velocity around the event center in the horizontal plane, 0.08 plus 0.0014 per
     * mph: 50 mph gives 0.15. Flooring distance at 0.1 keeps the center finite.
     */
    private static Vec3 swirlVelocity(AddonWeatherEvent event, Vec3 pos) {
        Vec3 delta = pos.subtract(event.position());
        double len = Math.max(0.1D, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
        return new Vec3(-delta.z / len, 0.0D, delta.x / len).scale(0.08D + event.maxWindMph() * 0.0014D);
    }

    /**
     * Moves line particles along the event's motion at 0.16 to 0.28; without motion they move
     * perpendicular to the line at 0.16, or along x when the line has no length.
     */
    private static Vec3 lineVelocity(ClientLevel level, AddonWeatherEvent event) {
        Vec3 motion = event.motion();
        if (motion != null && motion.horizontalDistanceSqr() >= 1.0E-5D) {
            return new Vec3(motion.x, 0.0D, motion.z).normalize().scale(0.16D + level.random.nextDouble() * 0.12D);
        }
        Vec3 start = event.lineStart() == null ? event.position() : event.lineStart();
        Vec3 end = event.lineEnd() == null ? event.position().add(1.0D, 0.0D, 0.0D) : event.lineEnd();
        Vec3 line = end.subtract(start);
        return line.horizontalDistanceSqr() < 1.0E-5D ? new Vec3(0.16D, 0.0D, 0.0D) : new Vec3(-line.z, 0.0D, line.x).normalize().scale(0.16D);
    }

    private static TextureAtlasSprite randomDebrisSprite(ClientLevel level) {
        return switch (level.random.nextInt(3)) {
            case 0 -> ParticleRegistry.debris_1;
            case 1 -> ParticleRegistry.debris_2;
            default -> ParticleRegistry.debris_3;
        };
    }

    /**
     * Uses the downfall sheet sprite when it is loaded, otherwise the plain cloud sprite.
     */
    private static TextureAtlasSprite downfallSheetSprite() {
        return ParticleRegistry.downfall3 == null ? ParticleRegistry.cloud : ParticleRegistry.downfall3;
    }

    /**
     * Surface tone with no lift.
     */
    private static DustTone dustTone(ClientLevel level, Vec3 pos) {
        return surfaceDustTone(level, pos, 0.0f);
    }

    private static DustTone debrisTone(ClientLevel level, Vec3 pos, boolean lowGroundBowl, boolean loftedCurtain) {
        return debrisTone(level, pos, lowGroundBowl, loftedCurtain, landDryness(level, pos));
    }

    /**
     * Tone for lofted debris: the surface tone is lifted by role, lighter for curtains and darker
     * for bowls, contrast-scaled within [0.05, 0.90], then warmed by dryness.
     */
    private static DustTone debrisTone(ClientLevel level, Vec3 pos, boolean lowGroundBowl, boolean loftedCurtain, float dryness) {
        DustTone base = surfaceDustTone(level, pos, loftedCurtain ? 0.14f : lowGroundBowl ? -0.04f : 0.04f);
        float contrast = lowGroundBowl ? 0.92f : loftedCurtain ? 1.08f : 1.0f;
        DustTone contrasted = new DustTone(Mth.clamp(base.red() * contrast, 0.05f, 0.90f), Mth.clamp(base.green() * contrast, 0.05f, 0.90f), Mth.clamp(base.blue() * contrast, 0.05f, 0.90f));
        return drySoilTone(contrasted, dryness, loftedCurtain);
    }

    private static DustTone tornadoFootTone(ClientLevel level, Vec3 pos) {
        return tornadoFootTone(level, pos, landDryness(level, pos));
    }

    /**
     * Darker, browner foot tone: the surface tone is lowered by 0.08, green and blue are cut more
     * than red, then dryness warms it at the non-lofted rate.
     */
    private static DustTone tornadoFootTone(ClientLevel level, Vec3 pos, float dryness) {
        DustTone base = surfaceDustTone(level, pos, -0.08f);
        DustTone foot = new DustTone(Mth.clamp(base.red() * 0.88f + 0.03f, 0.04f, 0.78f), Mth.clamp(base.green() * 0.82f + 0.02f, 0.04f, 0.72f), Mth.clamp(base.blue() * 0.72f + 0.012f, 0.04f, 0.66f));
        return drySoilTone(foot, dryness, false);
    }

    /**
     * Dryness warms a tone: at dryness 1 and not lofted, red gains 0.075, green becomes 0.82 times
     * plus 0.018, and blue 0.70 times.
     */
    private static DustTone drySoilTone(DustTone base, float dryness, boolean lofted) {
        float dry = Mth.clamp(dryness, 0.0f, 1.0f);
        float warm = lofted ? 0.045f : 0.075f;
        return new DustTone(Mth.clamp(base.red() + dry * warm, 0.04f, 0.92f), Mth.clamp(base.green() * (1.0f - dry * 0.18f) + dry * 0.018f, 0.04f, 0.82f), Mth.clamp(base.blue() * (1.0f - dry * 0.30f), 0.035f, 0.72f));
    }

    /**
     * Picks a base tone from the surface block, checking water first, then adds lift to all three
     * channels within [0.05, 0.92].
     */
    private static DustTone surfaceDustTone(ClientLevel level, Vec3 pos, float lift) {
        BlockState state = surfaceState(level, pos);
        DustTone tone;
        if (state.getFluidState().is(FluidTags.WATER) || state.is(Blocks.WATER) || level.getFluidState(BlockPos.containing(pos.x, vortexGroundY(level, pos), pos.z).below()).is(FluidTags.WATER)) {
            tone = new DustTone(0.34f, 0.39f, 0.42f);
        } else if (state.is(Blocks.SAND)) {
            tone = new DustTone(0.66f, 0.54f, 0.34f);
        } else if (state.is(Blocks.RED_SAND)) {
            tone = new DustTone(0.64f, 0.38f, 0.24f);
        } else if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) {
            tone = new DustTone(0.70f, 0.73f, 0.76f);
        } else if (state.is(Blocks.MUD)) {
            tone = new DustTone(0.25f, 0.20f, 0.16f);
        } else if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)) {
            tone = new DustTone(0.42f, 0.32f, 0.20f);
        } else {
            tone = new DustTone(0.50f, 0.42f, 0.32f);
        }
        return new DustTone(Mth.clamp(tone.red() + lift, 0.05f, 0.92f), Mth.clamp(tone.green() + lift, 0.05f, 0.92f), Mth.clamp(tone.blue() + lift, 0.05f, 0.92f));
    }

    /**
     * Returns the block at vortex ground height, or the one below it when that block is air
     * without water.
     */
    private static BlockState surfaceState(ClientLevel level, Vec3 pos) {
        BlockPos surface = BlockPos.containing(pos.x, vortexGroundY(level, pos), pos.z);
        BlockState state = level.getBlockState(surface);
        if (state.isAir() && !state.getFluidState().is(FluidTags.WATER)) {
            return level.getBlockState(surface.below());
        }
        return state;
    }

    /**
     * Distance in the x-z plane only.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Places a particle offset above the local vortex ground, kept between one block above the
     * minimum build height and four below the maximum.
     */
    private static double visualY(ClientLevel level, Vec3 base, double offset) {
        int groundY = vortexGroundY(level, base);
        return Mth.clamp(groundY + offset, level.getMinBuildHeight() + 1.0D, level.getMaxBuildHeight() - 4.0D);
    }

    /**
     * Ground height for vortex effects: the block grab safety surface when it finds one, otherwise
     * the top motion-blocking non-leaf block from the heightmap.
     */
    private static int vortexGroundY(ClientLevel level, Vec3 pos) {
        BlockPos ground = BlockGrabSafety.vortexGroundSurface(level, BlockPos.containing(pos));
        if (ground != null) {
            return ground.getY();
        }
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(pos)).getY();
    }

    /**
     * Spawns one particle against the structure budget; the counter counts fallback particles too,
     * and the caller picks which vanilla particle stands in.
     */
    private static void spawnStructureParticle(ClientLevel level, Vec3 pos, Vec3 velocity, TextureAtlasSprite sprite, float scale, float red, float green, float blue, float alpha, int maxAge, float windWeight, ParticleOptions fallback) {
        if (structureParticlesSpawnedThisTick >= Config.SUPERCELL_STRUCTURE_MAX_PARTICLES_PER_TICK.get()) {
            return;
        }
        structureParticlesSpawnedThisTick++;
        if (!spawnWeather2Particle(level, pos, velocity, sprite, scale, red, green, blue, alpha, maxAge, windWeight)) {
            level.addParticle(fallback, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Returns false without spawning when extended rendering is off or the sprite is null, so the
     * caller can add a vanilla particle instead.
     */
    private static boolean spawnWeather2Particle(ClientLevel level, Vec3 pos, Vec3 velocity, TextureAtlasSprite sprite, float scale, float red, float green, float blue, float alpha, int maxAge, float windWeight) {
        if (!Config.EXTENDED_RENDERING_ENABLED.get() || sprite == null) {
            return false;
        }
        spawnWeather2ParticleDirect(level, pos, velocity, sprite, scale, red, green, blue, alpha, maxAge, windWeight);
        return true;
    }

    private static void spawnCloud256Particle(ClientLevel level, Vec3 pos, Vec3 velocity, float scale, float red, float green, float blue, float alpha, int maxAge, float windWeight) {
        if (ParticleRegistry.cloud256 == null) {
            return;
        }
        spawnWeather2ParticleDirect(level, pos, velocity, ParticleRegistry.cloud256, scale, red, green, blue, alpha, maxAge, windWeight);
    }

    /**
     * Builds and spawns one EntityRotFX with no gravity or collision, the given color, alpha and
     * lifetime, and its scale clamped to [0.05, 180].
     */
    private static void spawnWeather2ParticleDirect(ClientLevel level, Vec3 pos, Vec3 velocity, TextureAtlasSprite sprite, float scale, float red, float green, float blue, float alpha, int maxAge, float windWeight) {
        EntityRotFX particle = new EntityRotFX(level, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        particle.setSprite(sprite);
        particle.setScale(Mth.clamp(scale, 0.05f, 180.0f));
        particle.setColor(red, green, blue);
        // Downfall sheets do not face the player; they are yawed to the velocity and pitched to 82
        // degrees. They get render order 2 and cloud sheets 1, while other sprites keep their
        // default.
        boolean downfallSheet = sprite == ParticleRegistry.downfall3;
        boolean cloudSheet = sprite == ParticleRegistry.cloud || sprite == ParticleRegistry.cloud256;
        float clampedAlpha = weatherParticleAlpha(sprite, alpha);
        particle.setAlpha(clampedAlpha);
        particle.setFullAlphaTarget(clampedAlpha);
        particle.setMaxAge(maxAge);
        particle.setGravity(0.0f);
        particle.setCanCollide(false);
        particle.setFacePlayer(!downfallSheet);
        particle.facePlayerYaw = !downfallSheet;
        particle.isTransparent = true;
        particle.renderOrder = downfallSheet ? 2 : cloudSheet ? 1 : particle.renderOrder;
        particle.windWeight = effectiveWindWeight(windWeight);
        if (downfallSheet) {
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
            particle.prevRotationYaw = yaw;
            particle.rotationYaw = yaw;
            particle.prevRotationPitch = 82.0f;
            particle.rotationPitch = 82.0f;
            particle.quatControl = true;
            particle.useRotationAroundCenter = true;
        }
        particle.spawnAsWeatherEffect();
    }

    private static float effectiveWindWeight(float windWeight) {
        return windWeight <= 0.0f ? LOCAL_PARTICLE_WIND_WEIGHT : windWeight;
    }

    /**
     * Cloud sheets are boosted, alpha 0.5 becoming 0.5 * 1.32 + 0.12 = 0.78; downfall sheets give
     * 0.5 * 1.16 + 0.08 = 0.66. Other sprites are only clamped.
     */
    private static float weatherParticleAlpha(TextureAtlasSprite sprite, float alpha) {
        boolean downfallSheet = sprite == ParticleRegistry.downfall3;
        boolean cloudSheet = sprite == ParticleRegistry.cloud || sprite == ParticleRegistry.cloud256;
        if (downfallSheet) {
            return Mth.clamp(alpha * 1.16f + 0.08f, 0.20f, 0.82f);
        }
        if (cloudSheet) {
            return Mth.clamp(alpha * 1.32f + 0.12f, 0.24f, 0.96f);
        }
        return Mth.clamp(alpha, 0.04f, 0.96f);
    }

    private static void spawnCloudShadowParticle(ClientLevel level, Vec3 pos, float scale, float shade, float alpha, int maxAge) {
        EntityRotFX particle = new EntityRotFX(level, pos.x, pos.y, pos.z, 0.0D, 0.0D, 0.0D);
        particle.setSprite(ParticleRegistry.cloud256);
        particle.setScale(Mth.clamp(scale, 14.0f, 168.0f));
        particle.setColor(shade, shade * 1.04f, shade * 1.12f);
        float clampedAlpha = Mth.clamp(alpha, 0.14f, 0.44f);
        particle.setAlpha(clampedAlpha);
        particle.setFullAlphaTarget(clampedAlpha);
        particle.setTicksFadeInMax(18.0f);
        particle.setTicksFadeOutMax(34.0f);
        particle.setMaxAge(maxAge);
        particle.setGravity(0.0f);
        particle.setCanCollide(false);
        particle.setFacePlayer(false);
        particle.facePlayerYaw = false;
        particle.isTransparent = true;
        particle.renderOrder = 0;
        particle.windWeight = LOCAL_PARTICLE_WIND_WEIGHT;
        particle.quatControl = true;
        particle.useRotationAroundCenter = true;
        float yaw = level.random.nextFloat() * 360.0f;
        particle.prevRotationYaw = yaw;
        particle.rotationYaw = yaw;
        particle.prevRotationPitch = 90.0f;
        particle.rotationPitch = 90.0f;
        particle.setRenderDistanceCull(Config.SUPERCELL_STRUCTURE_RENDER_RANGE_BLOCKS.get());
        particle.spawnAsWeatherEffect();
    }

    /**
     * Stick chance per event type; gustnados and fire whirls reuse the dust devil density at 0.38
     * and 0.25 of it, and types not listed get 0.
     */
    private static float densityFor(AddonWeatherEvent event) {
        if (event.type() == StormSubtype.DUST_DEVIL) {
            return Config.DUST_DEVIL_STICK_DENSITY.get().floatValue();
        }
        if (event.type() == StormSubtype.LANDSPOUT) {
            return Config.LANDSPOUT_STICK_DENSITY.get().floatValue();
        }
        if (event.type() == StormSubtype.WATERSPOUT) {
            return Config.WATERSPOUT_STICK_DENSITY.get().floatValue();
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            return Config.DUST_DEVIL_STICK_DENSITY.get().floatValue() * 0.38f;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return Config.DUST_DEVIL_STICK_DENSITY.get().floatValue() * 0.25f;
        }
        if (event.type() == StormSubtype.SQUALL_LINE) {
            return Config.SQUALL_LINE_STICK_DENSITY.get().floatValue();
        }
        return 0.0f;
    }

    /**
     * Generic per-tick particle counts by type; fire whirls get the most at 16, and unlisted types
     * such as landspouts get 9.
     */
    private static int particleCountFor(AddonWeatherEvent event) {
        if (event.type() == StormSubtype.WATERSPOUT) {
            return 4;
        }
        if (event.type() == StormSubtype.DUST_DEVIL) {
            return 9;
        }
        if (event.type() == StormSubtype.SNOW_DEVIL) {
            return 6;
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            return 14;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return 16;
        }
        if (event.type() == StormSubtype.FLOATER_TORNADO) {
            return 10;
        }
        if (event.type() == StormSubtype.SQUALL_LINE) {
            return 8;
        }
        return 9;
    }

    /**
     * Particle height above the base by type; exponents above 1 crowd particles toward the bottom.
     * Dust devils reach 42 blocks, waterspout spray only 7.5, and unlisted types 14.
     */
    private static double vortexParticleHeight(ClientLevel level, AddonWeatherEvent event) {
        if (event.type() == StormSubtype.DUST_DEVIL) {
            return Math.pow(level.random.nextDouble(), 1.25D) * 42.0D;
        }
        if (event.type() == StormSubtype.SNOW_DEVIL) {
            return Math.pow(level.random.nextDouble(), 1.30D) * 30.0D;
        }
        if (event.type() == StormSubtype.WATERSPOUT) {
            return level.random.nextDouble() * 7.5D;
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            return Math.pow(level.random.nextDouble(), 1.45D) * 22.0D;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return Math.pow(level.random.nextDouble(), 1.10D) * 34.0D;
        }
        if (event.type() == StormSubtype.FLOATER_TORNADO) {
            return Math.pow(level.random.nextDouble(), 1.20D) * 28.0D;
        }
        return level.random.nextDouble() * 14.0D;
    }

    /**
     * Stick gate: stick debris on, cap positive and not yet reached, point within stick range of
     * the player, and a random draw under chance. Since nextFloat stays below 1, a chance of 0
     * never passes and a chance of 1 or more always passes the draw.
     */
    private static boolean shouldSpawnStickDebris(ClientLevel level, float chance, Vec3 pos) {
        if (!Config.STICK_DEBRIS_ENABLED.get() || Config.MAX_STICK_DEBRIS_PER_TICK.get() <= 0 || stickDebrisSpawnedThisTick >= Config.MAX_STICK_DEBRIS_PER_TICK.get()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.position().distanceTo(pos) > Config.STICK_DEBRIS_RENDER_RANGE_BLOCKS.get()) {
            return false;
        }
        return level.random.nextFloat() < chance;
    }

    /**
     * Adds a vanilla item particle showing a stick, with up to 0.025 of random horizontal wobble;
     * the counter rises before spawning.
     */
    private static void spawnStickDebris(ClientLevel level, Vec3 pos, Vec3 velocity) {
        if (stickDebrisSpawnedThisTick >= Config.MAX_STICK_DEBRIS_PER_TICK.get()) {
            return;
        }
        stickDebrisSpawnedThisTick++;
        double wobbleX = (level.random.nextDouble() - 0.5D) * 0.05D;
        double wobbleZ = (level.random.nextDouble() - 0.5D) * 0.05D;
        level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.STICK)), pos.x, pos.y, pos.z, velocity.x + wobbleX, velocity.y, velocity.z + wobbleZ);
    }

    /**
     * Particle color as red, green and blue in 0 to 1.
     */
    private record DustTone(float red, float green, float blue) {}

    /**
     * A queued thunder sound. Only the delay changes after creation, as tickPendingThunder counts
     * it down.
     */
    private static final class PendingThunder {
        private final double x;
        private final double y;
        private final double z;
        private final float volume;
        private final float pitch;
        private int delayTicks;

        private PendingThunder(double x, double y, double z, float volume, float pitch, int delayTicks) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = volume;
            this.pitch = pitch;
            this.delayTicks = delayTicks;
        }
    }
}
