// The host launcher (not a stand-in of any product): plays the game's and the loader's part. It
// finds the @Mod classes beside META-INF/neoforge.mods.toml, constructs them with their mod bus and
// container, fires the loader's events, makes one server level with an operator player, then reads
// lines from standard input and prints what the player would see. Mixins are woven by MixinAgent.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;

import weather2.ServerTickHandler;
import weather2.block.ForecastBlock;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;

public final class HostLauncher {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<String> ALWAYS_LOADED = List.of("minecraft", "neoforge", "weather2", "coroutil");
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static final List<AdvancementHolder> ADVANCEMENTS = new ArrayList<>();
    private static final String ADDON_STATE_KEY = "expandedweather2dynamics";
    private static boolean bootstrapped;
    /** Whether any tick has run in this process: the add-on caches some loaded-mod flags at its first tick. */
    private static boolean ticked;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws IOException {
        HostLauncher host = start();
        host.output().forEach(System.out::println);
        System.out.println("[host] level ready: player " + host.player.getGameProfile().getName() + " at " + pos(host.player.position())
                + "; type /commands or host lines (tick N, storm x z stage max, ...), one per line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            host.run(line).forEach(System.out::println);
        }
    }

    /** Loads the mods once per process, then makes a fresh world with its player. */
    public static synchronized HostLauncher start() {
        if (!bootstrapped) {
            bootstrap();
            bootstrapped = true;
        }
        return new HostLauncher();
    }

    private HostLauncher() {
        HostOutput.drain();
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().getValues().values().forEach(HostLauncher::resetToDefault);
            }
        }
        ServerTickHandler.resetForHost();
        SeasonHelper.setSeasonForHost(Season.SubSeason.EARLY_SPRING);
        server = new MinecraftServer();
        ADVANCEMENTS.forEach(server.getAdvancements()::add);
        level = new ServerLevel(server, Level.OVERWORLD, 0L);
        // Morning, and a stretch of hot desert ahead of the player (who faces +Z), for dust devils.
        level.setDayTime(1000L);
        level.setBiome(-48, 8, 48, 96, "desert");
        level.setSurface(-48, 8, 48, 96, Blocks.SAND);
        player = new ServerPlayer(server, level, "Dev", new Vec3(0.5D, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5D), 4);
        level.addNewPlayer(player);
        NetworkRegistry.connect(player, null);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static <T> void resetToDefault(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    private static void bootstrap() {
        List<Path> roots = modRoots();
        ALWAYS_LOADED.forEach(id -> ModList.get().setLoaded(id, true));
        loadLanguage(roots);
        List<ClassInfo> classes = scanClasses(roots);
        for (ClassInfo info : classes) {
            if (info.modId != null && distMatches(info.dist)) {
                ModList.get().setLoaded(info.modId, true);
            }
        }
        Map<String, ModContainer> byMod = new LinkedHashMap<>();
        for (ClassInfo info : classes) {
            if (info.modId == null || !distMatches(info.dist)) {
                continue;
            }
            ModContainer container = byMod.computeIfAbsent(info.modId, id -> {
                ModContainer made = new ModContainer(id, BusBuilder.builder().build());
                CONTAINERS.add(made);
                return made;
            });
            construct(info.name, container);
        }
        for (ClassInfo info : classes) {
            if (info.subscriberModId != null && distMatches(info.dist) && byMod.containsKey(info.subscriberModId)) {
                IEventBus bus = info.modBus ? byMod.get(info.subscriberModId).getEventBus() : NeoForge.EVENT_BUS;
                bus.register(load(info.name));
            }
        }
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.MENU, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.ENTITY_TYPE)) {
            if (registry == BuiltInRegistries.BLOCK) {
                ForecastBlock.registerForHost();
            }
            postToMods(new RegisterEvent(registry));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new FMLCommonSetupEvent());
        for (var tab : List.of(CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS,
                CreativeModeTabs.REDSTONE_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            postToMods(new BuildCreativeModeTabContentsEvent(tab));
        }
        loadAdvancements(roots);
    }

    private static void postToMods(net.neoforged.bus.api.Event event) {
        CONTAINERS.forEach(container -> container.getEventBus().post(event));
    }

    private static boolean distMatches(List<String> dists) {
        return dists.isEmpty() || dists.contains(FMLEnvironment.dist.name());
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Constructs a mod class as NeoForge does: each parameter is the mod bus, the container or the dist. */
    private static void construct(String name, ModContainer container) {
        try {
            Constructor<?> constructor = load(name).getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == IEventBus.class ? container.getEventBus()
                        : types[i] == Dist.class ? FMLEnvironment.dist : container;
            }
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod class " + name, e);
        }
    }

    // ---- input lines ----

    /** Runs one input line and returns what the player would see. */
    public List<String> run(String line) {
        String trimmed = line.trim();
        try {
            if (trimmed.startsWith("/")) {
                command(trimmed.substring(1));
            } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                hostLine(trimmed.split("\\s+"));
            }
        } catch (CommandSyntaxException e) {
            HostOutput.add("error", e.getMessage());
        } catch (RuntimeException e) {
            HostOutput.add("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return output();
    }

    private void command(String input) throws CommandSyntaxException {
        dispatcher.execute(input, player.createCommandSourceStack());
    }

    private void hostLine(String[] words) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "tp" -> player.moveTo(d(words[1]), d(words[2]), d(words[3]));
            case "look" -> {
                player.setYRot((float) d(words[1]));
                player.setXRot(words.length > 2 ? (float) d(words[2]) : 0.0F);
            }
            case "perm" -> player.setPermissionLevel(Integer.parseInt(words[1]));
            case "time" -> level.setDayTime(Long.parseLong(words[1]));
            case "weather" -> {
                if (words.length > 1) {
                    level.setWeatherNow(!words[1].equals("clear"), words[1].equals("thunder"));
                }
                HostOutput.add("weather", weatherNow());
            }
            case "season" -> {
                SeasonHelper.setSeasonForHost(Season.SubSeason.valueOf(words[1].toUpperCase(Locale.ROOT)));
                HostOutput.add("host", "season " + words[1].toUpperCase(Locale.ROOT));
            }
            case "show" -> show(words[1]);
            case "surface" -> level.setSurface(i(words[1]), i(words[2]), i(words[3]), i(words[4]), block(words[5]));
            case "biome" -> level.setBiome(i(words[1]), i(words[2]), i(words[3]), i(words[4]), words[5]);
            case "setblock" -> level.setBlock(new BlockPos(i(words[1]), i(words[2]), i(words[3])), block(words[4]).defaultBlockState(), Block.UPDATE_ALL);
            case "config" -> {
                configSpec().setFromString(words[1], words[2]);
                HostOutput.add("host", "config " + words[1] + " = " + configSpec().valueByPath(words[1]).get());
            }
            case "loadmod" -> {
                ModList.get().setLoaded(words[1], true);
                HostOutput.add("host", "mod " + words[1] + " loaded" + (ticked
                        ? " (after the first tick: flags the add-on read then, e.g. CompatHooks', keep it absent)" : ""));
            }
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]));
                player.give(new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
                HostOutput.add("host", player.getGameProfile().getName() + " holds " + words[1]);
            }
            case "use" -> HostOutput.add("host", "use: " + player.useItemInHand(InteractionHand.MAIN_HAND));
            case "useon" -> HostOutput.add("host", "use on block: " + player.useItemOnBlock(InteractionHand.MAIN_HAND,
                    new BlockPos(i(words[1]), i(words[2]), i(words[3])), words.length > 4 ? Direction.valueOf(words[4].toUpperCase(Locale.ROOT)) : Direction.UP));
            case "storm" -> {
                StormObject storm = ServerTickHandler.getWeatherManagerFor(level).spawnStormForHost(
                        new Vec3(d(words[1]), 0.0D, d(words[2])), i(words[3]), words.length > 4 ? i(words[4]) : -1);
                HostOutput.add("storm", describe(storm));
            }
            case "wind" -> {
                ServerTickHandler.getWeatherManagerFor(level).getWindManager().setWindForHost((float) d(words[1]), (float) d(words[2]), true);
                HostOutput.add("host", "wind " + words[1] + " speed " + words[2] + " (held)");
            }
            case "summon" -> {
                Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1])).create(level);
                entity.setPos(d(words[2]), d(words[3]), d(words[4]));
                entity.setOldPosAndRot();
                level.addFreshEntity(entity);
            }
            case "vehicle" -> level.addFreshEntity(mcinterface1211.BuilderEntityExisting.vehicleForHost(level, d(words[1]), d(words[2]), d(words[3]),
                    words.length > 4 && words[4].equals("open"), player));
            case "aircraft" -> {
                immersive_aircraft.entity.AircraftEntity aircraft = new immersive_aircraft.entity.AircraftEntity(immersive_aircraft.entity.AircraftEntity.BIPLANE, level);
                aircraft.setPos(d(words[1]), d(words[2]), d(words[3]));
                level.addFreshEntity(aircraft);
            }
            case "tree" -> com.farcr.treephysics.api.manager.ServerTreeManager.get(level).fellTreeForHost(level, d(words[1]), d(words[2]), d(words[3]), 8);
            case "ship" -> HostOutput.add("host", "ship #" + org.valkyrienskies.mod.common.VSGameUtilsKt.addShipForHost(level,
                    new BlockPos(i(words[1]), i(words[2]), i(words[3])), new BlockPos(i(words[4]), i(words[5]), i(words[6]))).getId()
                    + " manages " + String.join(" ", java.util.Arrays.copyOfRange(words, 1, 7)));
            case "storms" -> ServerTickHandler.getWeatherManagerFor(level).getStormObjects()
                    .forEach(object -> HostOutput.add("storm", object instanceof StormObject storm ? describe(storm) : "#" + object.ID));
            case "entities" -> level.getAllEntities().stream().filter(e -> e != player)
                    .forEach(e -> HostOutput.add("entity", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " #" + e.getId() + " at " + pos(e.position()) + (e instanceof HostDescribed d ? " " + d.hostDescription() : "")));
            case "block" -> {
                BlockPos pos = new BlockPos(i(words[1]), i(words[2]), i(words[3]));
                var blockEntity = level.getBlockEntity(pos);
                HostOutput.add("query", pos.getX() + "," + pos.getY() + "," + pos.getZ() + " " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())
                        + " power " + level.getSignal(pos, Direction.NORTH)
                        + (blockEntity == null ? "" : " data " + blockEntity.saveWithoutMetadata(level.registryAccess()))
                        + (level.getLastUpdateTag(pos) == null ? "" : " update tag " + level.getLastUpdateTag(pos)));
            }
            case "reload" -> {
                // As after a restart: the level's saved data and Weather2's objects are written and read back.
                level.getDataStorage().save();
                level.getDataStorage().clearCache();
                HostOutput.add("host", "saved and reloaded the level's data: " + String.join(", ", level.getDataStorage().storedTags().keySet()));
                WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
                manager.loadForHost(manager.saveForHost());
                HostOutput.add("host", "weather saved and loaded: " + manager.getStormObjects().size() + " objects");
            }
            default -> HostOutput.add("error", "unknown line: " + String.join(" ", words)
                    + " (lines: /command, tick N, tp, look, perm, time, weather, season, surface, biome, setblock, config, loadmod, give, use, useon,"
                    + " storm, wind, storms, summon, entities, block, show, reload, vehicle, aircraft, tree, ship)");
        }
    }

    /** One server tick each: the level tick between NeoForge's LevelTickEvents, the players' tick, Weather2's tick, queued network work. */
    public void tick(int count) {
        String weather = weatherNow();
        ticked |= count > 0;
        for (int n = 0; n < count; n++) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
            level.tick();
            // The player's tick: menus on the server's side, and the movement its client (played here) sends back.
            level.players().forEach(ServerPlayer::tick);
            ServerTickHandler.onTickServer(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
            level.removeDiscardedEntities();
            server.incrementTickCount();
            NetworkRegistry.runServerQueue();
            NetworkRegistry.runClientQueue();
            if (!weatherNow().equals(weather)) {
                weather = weatherNow();
                HostOutput.add("weather", weather + " (tick " + level.getGameTime() + ")");
            }
        }
    }

    private String weatherNow() {
        return level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear";
    }

    /** Prints what a public static method (Class.method) returns, given the level, the player's block or place for
     *  its parameters: each element of a list, a record as it is, another object by its getters of plain values. */
    private void show(String target) {
        int dot = target.lastIndexOf('.');
        try {
            java.lang.reflect.Method method = java.util.Arrays.stream(Class.forName(target.substring(0, dot)).getMethods())
                    .filter(m -> m.getName().equals(target.substring(dot + 1)) && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                            && java.util.Arrays.stream(m.getParameterTypes()).allMatch(t -> t.isInstance(level) || t == BlockPos.class || t == Vec3.class))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(target));
            Object[] args = java.util.Arrays.stream(method.getParameterTypes())
                    .map(t -> t == BlockPos.class ? player.blockPosition() : t == Vec3.class ? player.position() : level).toArray();
            Object result = method.invoke(null, args);
            List<?> items = result instanceof java.util.Collection<?> collection ? new ArrayList<>(collection) : java.util.Collections.singletonList(result);
            HostOutput.add("show", target + ": " + items.size() + (items.size() == 1 ? " entry" : " entries"));
            items.forEach(item -> HostOutput.add("show", describeValue(item)));
        } catch (ReflectiveOperationException e) {
            HostOutput.add("error", "show " + target + ": " + e);
        }
    }

    private static String describeValue(Object item) {
        if (item == null || item instanceof Record || item.getClass().getName().startsWith("java.")) {
            return String.valueOf(item);
        }
        StringBuilder out = new StringBuilder(item.getClass().getSimpleName()).append('[');
        java.util.Arrays.stream(item.getClass().getMethods())
                .filter(m -> m.getParameterCount() == 0 && !java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() == item.getClass())
                .filter(m -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class || m.getReturnType() == String.class
                        || m.getReturnType().isEnum() || m.getReturnType() == Vec3.class)
                .sorted(java.util.Comparator.comparing(java.lang.reflect.Method::getName))
                .forEach(m -> {
                    try {
                        Object value = m.invoke(item);
                        out.append(m.getName()).append('=').append(value instanceof Vec3 v ? pos(v) : value).append(", ");
                    } catch (ReflectiveOperationException e) {
                        out.append(m.getName()).append("=?, ");
                    }
                });
        return out.append(']').toString().replace(", ]", "]");
    }

    /** What the player saw since the last call; long runs of block changes are summed up. */
    public List<String> output() {
        List<String> lines = new ArrayList<>();
        Map<String, Integer> payloads = new LinkedHashMap<>();
        NetworkRegistry.drainDelivered().forEach(id -> payloads.merge(id, 1, Integer::sum));
        payloads.forEach((id, count) -> HostOutput.add("payload", id + (count > 1 ? " x" + count : "")));
        List<String> drained = HostOutput.drain();
        long blocks = drained.stream().filter(l -> l.startsWith("[block]")).count();
        int shownBlocks = 0;
        for (String line : drained) {
            if (line.startsWith("[block]") && blocks > 20 && ++shownBlocks > 10) {
                continue;
            }
            lines.add(line);
        }
        if (blocks > 20) {
            lines.add("[block] ... " + (blocks - 10) + " more block changes");
        }
        return lines;
    }

    public ModConfigSpec configSpec() {
        return CONTAINERS.get(0).getConfigs().get(0).getSpec();
    }

    private static String describe(StormObject storm) {
        float heading = storm.motion == null ? 0.0F : (float) Math.toDegrees(Math.atan2(-storm.motion.x, storm.motion.z));
        StringBuilder text = new StringBuilder("#" + storm.ID + " at " + pos(storm.pos) + " stage " + storm.levelCurIntensityStage + " max " + storm.maxIntensityStage
                + (storm.stormType == StormObject.TYPE_WATER ? " water" : " land") + (storm.isDead ? " dead" : "") + (storm.angleIsOverridden ? " aimed" : "")
                + String.format(Locale.ROOT, " heading %.0f speed %.3f ground %d base %d ripped %d spin %.3f",
                heading, storm.motion == null ? 0.0D : storm.motion.horizontalDistance(), storm.currentTopYBlock,
                storm.tornadoHelper == null ? 0 : storm.tornadoHelper.getTornadoBaseSize(),
                storm.tornadoHelper == null ? 0 : storm.tornadoHelper.blocksRippedTotal, storm.spinSpeed));
        // The add-on's state as the storm writes it into its NBT (what a save or a sync carries).
        storm.write();
        CompoundTag addon = storm.getNbtCache().get(ADDON_STATE_KEY);
        if (!addon.isEmpty()) {
            text.append(String.format(Locale.ROOT, " | %s satellites %d subvortices %d structure %.2f wallcloud %.2f path %.0f wind %.0f %s%s%s%s",
                    addonSubtype(storm), addon.getInt("SatelliteCount"), addon.getInt("SubVortexCount"), addon.getFloat("SupercellStructureStrength"),
                    addon.getFloat("WallCloudStrength"), addon.getFloat("DamagePathWidth"), addon.getFloat("LiveMaxWindMph"),
                    addon.getString("FunnelMorphology").toLowerCase(Locale.ROOT), addon.getBoolean("AntiCyclonic") ? " anticyclonic" : "",
                    addon.getBoolean("AbsorbedBySupercell") ? " absorbed by #" + addon.getLong("AbsorbedByStormId") : "",
                    addon.getLong("LastMergeTick") > 0L ? " merged at " + addon.getLong("LastMergeTick") : ""));
        }
        return text.toString();
    }

    /** The add-on's subtype of a storm (not part of its NBT), read by reflection: the launcher does not link the add-on. */
    private static String addonSubtype(StormObject storm) {
        try {
            Object state = Class.forName("com.draberel.weather.DynamicStormController").getMethod("stateFor", StormObject.class).invoke(null, storm);
            return String.valueOf(state.getClass().getMethod("subtype").invoke(state)).toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    private static int i(String text) {
        return (int) Math.floor(Double.parseDouble(text));
    }

    static String pos(Vec3 pos) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z);
    }

    // ---- the mod files: class scan, language, advancements ----

    private record ClassInfo(String name, String modId, List<String> dist, String subscriberModId, boolean modBus) {
    }

    /** The folders or jars that hold a META-INF/neoforge.mods.toml. */
    private static List<Path> modRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            var urls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else {
                    roots.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not find the mods", e);
        }
        return roots;
    }

    /** Every file of each root whose path starts with prefix and ends with suffix, handed over with its bytes. */
    private static void eachFile(List<Path> roots, String prefix, String suffix, BiConsumer<String, byte[]> action) {
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String name = root.relativize(file).toString().replace('\\', '/');
                            if (name.startsWith(prefix) && name.endsWith(suffix)) {
                                action.accept(name, Files.readAllBytes(file));
                            }
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (entry.getName().startsWith(prefix) && entry.getName().endsWith(suffix)) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    action.accept(entry.getName(), in.readAllBytes());
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the @Mod and @EventBusSubscriber annotations without loading the classes. */
    private static List<ClassInfo> scanClasses(List<Path> roots) {
        List<ClassInfo> found = new ArrayList<>();
        eachFile(roots, "", ".class", (name, bytes) -> {
            String[] modId = new String[2];
            List<String> dist = new ArrayList<>();
            boolean[] modBus = new boolean[1];
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    int slot = descriptor.equals(MOD_ANNOTATION) ? 0 : descriptor.equals(SUBSCRIBER_ANNOTATION) ? 1 : -1;
                    if (slot < 0) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String key, Object value) {
                            if (key.equals(slot == 0 ? "value" : "modid")) {
                                modId[slot] = (String) value;
                            }
                        }

                        @Override
                        public void visitEnum(String key, String descriptor, String value) {
                            if (key.equals("bus")) {
                                modBus[0] = value.equals("MOD");
                            } else if (key.equals("dist")) {
                                dist.add(value);
                            }
                        }

                        @Override
                        public AnnotationVisitor visitArray(String key) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String ignored, String descriptor, String value) {
                                    dist.add(value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (modId[0] != null || modId[1] != null) {
                found.add(new ClassInfo(name.substring(0, name.length() - 6).replace('/', '.'), modId[0], dist, modId[1], modBus[0]));
            }
        });
        return found;
    }

    private static void loadLanguage(List<Path> roots) {
        eachFile(roots, "assets/", "/lang/en_us.json", (name, bytes) -> {
            JsonObject lang = parse(bytes).getAsJsonObject();
            lang.entrySet().forEach(entry -> Component.setTranslation(entry.getKey(), entry.getValue().getAsString()));
        });
    }

    /** Reads data/<ns>/advancement/<path>.json into advancements with their criterion names. */
    private static void loadAdvancements(List<Path> roots) {
        eachFile(roots, "data/", ".json", (name, bytes) -> {
            String[] parts = name.split("/", 4);
            if (parts.length == 4 && parts[2].equals("advancement")) {
                JsonObject json = parse(bytes).getAsJsonObject();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
                ADVANCEMENTS.add(new AdvancementHolder(id, json.getAsJsonObject("criteria").entrySet().stream()
                        .map(Map.Entry::getKey).collect(java.util.stream.Collectors.toSet())));
            }
        });
    }

    private static JsonElement parse(byte[] bytes) {
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
    }
}
