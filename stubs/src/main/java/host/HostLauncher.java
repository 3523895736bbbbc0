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

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import weather2.ClientTickHandler;
import weather2.weathersystem.WeatherManagerServer;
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
    // The client's side (null when FMLEnvironment.dist is DEDICATED_SERVER): the game client, its view of the level, its player.
    public final Minecraft minecraft;
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = Map.of();
    private Map<EntityType<?>, EntityRenderer<?>> entityRenderers = Map.of();
    private AbstractContainerMenu shownServerMenu;
    private List<String> lastFrame = List.of();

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
        if (isClient()) {
            minecraft = new Minecraft();
            clientLevel = new ClientLevel(level);
            localPlayer = new LocalPlayer(clientLevel, player.getGameProfile());
            localPlayer.mirror(player);
            clientLevel.addPlayer(localPlayer);
            minecraft.level = clientLevel;
            minecraft.player = localPlayer;
            blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(minecraft.font));
            entityRenderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(minecraft.getEntityRenderDispatcher(), minecraft.font));
            WeatherManagerServer.clientSync = (from, kind, tag) -> ClientTickHandler.onSyncForHost(kind, tag);
        } else {
            minecraft = null;
            clientLevel = null;
            localPlayer = null;
        }
        NetworkRegistry.connect(player, localPlayer);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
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
            // Only subscribers whose annotation names a modid are recorded and registered here;
            // NeoForge takes a missing modid from the mod file that holds the class.
            if (info.subscriberModId != null && distMatches(info.dist) && byMod.containsKey(info.subscriberModId)) {
                IEventBus bus = info.modBus ? byMod.get(info.subscriberModId).getEventBus() : NeoForge.EVENT_BUS;
                bus.register(load(info.name));
            }
        }
        // Posts RegisterEvent to the mod buses for these six registries only, in this order;
        // NeoForge fires one for every registry.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.MENU, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.ENTITY_TYPE)) {
            if (registry == BuiltInRegistries.BLOCK) {
                ForecastBlock.registerForHost();
            }
            postToMods(new RegisterEvent(registry));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new FMLCommonSetupEvent());
        if (isClient()) {
            RegisterShadersEvent shaders = new RegisterShadersEvent(ResourceProvider.fromClassPath());
            postToMods(shaders);
            shaders.runCallbacks();
            postToMods(new RegisterMenuScreensEvent());
            postToMods(new EntityRenderersEvent.RegisterRenderers());
            postToMods(new FMLClientSetupEvent());
        }
        // Only these four creative tabs get a BuildCreativeModeTabContentsEvent; the game posts
        // one for each tab it builds.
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
            // Takes the first public constructor and gives the container to every parameter that
            // is not an IEventBus or Dist; NeoForge requires exactly one public constructor and
            // throws on parameter types it does not support or that repeat.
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
        if (minecraft != null) {
            syncMenus();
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
            case "sneak" -> {
                player.setShiftKeyDown(words[1].equals("on"));
                HostOutput.add("host", player.getGameProfile().getName() + (player.isShiftKeyDown() ? " sneaks" : " stands"));
            }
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
            case "particles" -> particles();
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
            case "click" -> click(String.join(" ", List.of(words).subList(1, words.length)));
            case "close" -> {
                Screen screen = client().screen;
                if (screen == null) {
                    HostOutput.add("host", "no screen open");
                } else {
                    screen.onClose();
                }
            }
            case "worldmap" -> {
                // As the world map key does: Xaero's World Map opens its map screen.
                if (!ModList.get().isLoaded("xaeroworldmap")) {
                    throw new IllegalStateException("Xaero's World Map is not loaded (loadmod xaeroworldmap)");
                }
                client().setScreen(new xaero.map.gui.GuiMap());
            }
            case "cutoutuniforms" -> {
                net.minecraft.client.renderer.GameRenderer.declareCutoutUniformsForHost(java.util.Arrays.copyOfRange(words, 1, words.length));
                HostOutput.add("host", "the cutout shaders declare " + String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
            }
            case "physicswind" -> {
                net.diebuddies.physics.wind.WeatherDomain domain = net.diebuddies.physics.PhysicsMod.getInstance(client().level).getPhysicsWorld().getWeatherDomain();
                domain.windDirection.set((float) d(words[1]), 0.0F, (float) d(words[2])).normalize();
                domain.windStrength = (float) d(words[3]);
                HostOutput.add("host", "physics mod wind " + domain.windDirection.x + " " + domain.windDirection.z + " strength " + domain.windStrength);
            }
            case "configscreen" -> {
                ModContainer container = CONTAINERS.get(0);
                IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class)
                        .orElseThrow(() -> new IllegalStateException("no config screen registered by " + container.getModId()));
                client().setScreen(factory.createScreen(container, client().screen));
            }
            default -> HostOutput.add("error", "unknown line: " + String.join(" ", words)
                    + " (lines: /command, tick N, tp, look, perm, sneak on|off, time, weather, season, surface, biome, setblock, config, loadmod, give, use, useon,"
                    + " storm, wind, storms, summon, entities, block, show, particles, reload, vehicle, aircraft, tree, ship, click LABEL, close, configscreen, worldmap,"
                    + " cutoutuniforms NAME..., physicswind x z strength)");
        }
    }

    /** One server tick each: the level tick between NeoForge's LevelTickEvents, the players' tick, Weather2's tick, queued network work. */
    public void tick(int count) {
        String weather = weatherNow();
        ticked |= count > 0;
        boolean paused = false;
        if (minecraft != null) {
            minecraft.particleEngine.drainAddedForHost();
            clientLevel.drainParticleKindsForHost();
        }
        for (int n = 0; n < count; n++) {
            // The integrated server stands still while a pausing screen is open, as in single player.
            paused = minecraft != null && minecraft.isPaused();
            if (!paused) {
                // The haveTime supplier always answers true here, where the server passes whether
                // the tick still has time left.
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
                level.tick();
                // The player's tick: menus on the server's side, and the movement its client (played here) sends back.
                level.players().forEach(ServerPlayer::tick);
                ServerTickHandler.onTickServer(level);
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
                level.removeDiscardedEntities();
                server.incrementTickCount();
                NetworkRegistry.runServerQueue();
            }
            NetworkRegistry.runClientQueue();
            if (minecraft != null) {
                clientTick();
                lastFrame = frame();
                syncMenus();
            }
            if (!weatherNow().equals(weather)) {
                weather = weatherNow();
                HostOutput.add("weather", weather + " (tick " + level.getGameTime() + ")");
            }
        }
        if (paused) {
            HostOutput.add("host", "paused: the server did not tick while " + minecraft.screen.getClass().getSimpleName() + " is open");
        }
        lastFrame.forEach(line -> HostOutput.add("frame", line));
        lastFrame = List.of();
        if (minecraft != null) {
            StringBuilder added = new StringBuilder();
            minecraft.particleEngine.drainAddedForHost().forEach((kind, n) -> added.append(", ").append(kind).append(" x").append(n));
            clientLevel.drainParticleKindsForHost().forEach((kind, n) -> added.append(", vanilla ").append(kind).append(" x").append(n));
            HostOutput.add("particles", "added over " + count + " ticks: " + (added.length() == 0 ? "none" : added.substring(2)));
        }
    }

    /** The live particles of the particle engine by kind: how many, at how many distinct drawn places, and their drawn bounds. */
    private void particles() {
        Map<String, List<Vec3>> byKind = new java.util.TreeMap<>();
        Map<String, float[]> scales = new java.util.HashMap<>();
        client().particleEngine.getParticles().forEach(p -> {
            String kind = net.minecraft.client.particle.ParticleEngine.kindForHost(p);
            byKind.computeIfAbsent(kind, k -> new ArrayList<>()).add(p.drawnPosForHost(1.0F));
            float scale = p instanceof extendedrenderer.particle.entity.EntityRotFX rot ? rot.getScale() : 1.0F;
            float age = p instanceof extendedrenderer.particle.entity.EntityRotFX rot ? rot.getAge() : 0.0F;
            float[] range = scales.computeIfAbsent(kind, k -> new float[] {scale, scale, age, age});
            range[0] = Math.min(range[0], scale);
            range[1] = Math.max(range[1], scale);
            range[2] = Math.min(range[2], age);
            range[3] = Math.max(range[3], age);
        });
        byKind.forEach((kind, places) -> {
            long distinct = places.stream().map(v -> String.format(Locale.ROOT, "%.2f %.2f %.2f", v.x, v.y, v.z)).distinct().count();
            AABB box = new AABB(places.get(0), places.get(0));
            for (Vec3 v : places) {
                box = box.minmax(new AABB(v, v));
            }
            HostOutput.add("particles", String.format(Locale.ROOT, "%s: %d live at %d places, x %.1f..%.1f y %.1f..%.1f z %.1f..%.1f, scale %.2f..%.2f, age %.0f..%.0f",
                    kind, places.size(), distinct, box.minX, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ, scales.get(kind)[0], scales.get(kind)[1],
                    scales.get(kind)[2], scales.get(kind)[3]));
        });
        if (byKind.isEmpty()) {
            HostOutput.add("particles", "none live");
        }
    }

    private Minecraft client() {
        if (minecraft == null) {
            throw new IllegalStateException("no client (FMLEnvironment.dist is " + FMLEnvironment.dist + ")");
        }
        return minecraft;
    }

    // ---- the client: tick, frame, menus, screen buttons ----

    /** One client tick as Minecraft.tick runs it: the events around the screen, level, particle and sound ticks. */
    private void clientTick() {
        localPlayer.mirror(player);
        clientLevel.syncWeather();
        clientLevel.syncEntities();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        ClientTickHandler.tickForHost();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        if (!minecraft.isPaused()) {
            minecraft.levelRenderer.tick();
            minecraft.particleEngine.tick();
        }
        minecraft.getSoundManager().tick(minecraft.isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: camera, FOV and fog events, the level stages with the entity and block entity renderers, the HUD and the screen. */
    private List<String> frame() {
        List<String> lines = new ArrayList<>();
        // Every frame uses a fixed partial tick of 0.5, where the game passes the real fraction of
        // the tick elapsed.
        float partialTick = 0.5F;
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(localPlayer, partialTick);
        var renderer = minecraft.gameRenderer;
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(renderer, camera, partialTick,
                camera.getYRot(), camera.getXRot(), 0.0F));
        ViewportEvent.ComputeFov fovEvent = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(renderer, camera, partialTick,
                renderer.getFov(camera, partialTick, true), true));
        Matrix4f projection = renderer.getProjectionMatrix(fovEvent.getFOV());
        Quaternionf view = new Quaternionf().rotationZ(angles.getRoll() * ((float) Math.PI / 180F))
                .mul(new Quaternionf().rotationYXZ((float) Math.PI - angles.getYaw() * ((float) Math.PI / 180F), -angles.getPitch() * ((float) Math.PI / 180F), 0.0F).conjugate());
        Matrix4f modelView = new Matrix4f().rotation(view);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        minecraft.getEntityRenderDispatcher().prepare(camera);
        lines.add(String.format(Locale.ROOT, "camera at %.1f %.1f %.1f yaw %.1f pitch %.1f roll %.2f fov %.1f", cam.x, cam.y, cam.z,
                angles.getYaw(), angles.getPitch(), angles.getRoll(), fovEvent.getFOV()));

        float[] fog = baseFogColor(partialTick);
        ViewportEvent.ComputeFogColor fogColor = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(renderer, camera, partialTick, fog[0], fog[1], fog[2]));
        float far = renderer.getRenderDistance();
        float near = far - Math.max(4.0F, Math.min(64.0F, far / 10.0F));
        ViewportEvent.RenderFog fogEvent = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(renderer, camera, partialTick, near, far));
        boolean asked = fogEvent.getNearPlaneDistance() != near || fogEvent.getFarPlaneDistance() != far;
        String fogLine = String.format(Locale.ROOT, "fog colour %.2f %.2f %.2f, fog %.1f..%.1f", fogColor.getRed(), fogColor.getGreen(), fogColor.getBlue(),
                fogEvent.isCanceled() ? fogEvent.getNearPlaneDistance() : near, fogEvent.isCanceled() ? fogEvent.getFarPlaneDistance() : far);
        if (asked && !fogEvent.isCanceled()) {
            fogLine += String.format(Locale.ROOT, " (listeners set %.1f..%.1f but did not cancel RenderFog, so NeoForge keeps vanilla's)",
                    fogEvent.getNearPlaneDistance(), fogEvent.getFarPlaneDistance());
        }
        lines.add(fogLine);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        int particlesBefore = clientLevel.getParticleCount();
        int engineBefore = minecraft.particleEngine.getParticles().size();
        List<net.minecraft.client.renderer.ShaderInstance> cutout = List.of(net.minecraft.client.renderer.GameRenderer.getRendertypeCutoutShader(),
                net.minecraft.client.renderer.GameRenderer.getRendertypeCutoutMippedShader());
        Map<com.mojang.blaze3d.shaders.Uniform, Integer> setsBefore = new java.util.IdentityHashMap<>();
        cutout.forEach(shader -> shader.uniforms().values().forEach(u -> setsBefore.put(u, u.getSetCount())));
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderEntities(frustum, cam, partialTick, buffers, lines);
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                renderBlockEntities(frustum, cam, partialTick, buffers, lines);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, minecraft.levelRenderer, new PoseStack(), modelView, projection,
                    minecraft.levelRenderer.getTicks(), delta, camera, frustum));
        }
        for (net.minecraft.client.renderer.ShaderInstance shader : cutout) {
            StringBuilder set = new StringBuilder();
            shader.uniforms().values().stream().filter(u -> u.getSetCount() != setsBefore.getOrDefault(u, 0)).forEach(u -> set.append(' ').append(
                    u.getName()).append('=').append(java.util.Arrays.toString(u.getValues()).replaceAll("(\\d+\\.\\d{3})\\d+", "$1")));
            if (set.length() > 0) {
                lines.add("shader " + shader.getName() + " uniforms set:" + set);
            }
        }
        buffers.endBatch();
        buffers.drainDrawn().forEach((type, drawn) -> lines.add("level drew " + type + ": " + drawn));
        buffers.drainTexts().forEach(text -> lines.add("level text " + text));
        List<net.minecraft.client.particle.Particle> engine = minecraft.particleEngine.getParticles();
        Map<String, Integer> bySprite = new java.util.TreeMap<>();
        engine.subList(Math.min(engineBefore, engine.size()), engine.size()).forEach(p -> bySprite.merge(
                p instanceof net.minecraft.client.particle.TextureSheetParticle sheet && sheet.getSpriteForHost() != null
                        ? sheet.getSpriteForHost().getName().getPath().replace("particles/", "") : p.getClass().getSimpleName(), 1, Integer::sum));
        lines.add("particles: " + engine.size() + " live in the particle engine, "
                + (clientLevel.getParticleCount() - particlesBefore) + " vanilla particles added this frame");
        if (!bySprite.isEmpty()) {
            lines.add("particles added to the engine by the level stages: " + (engine.size() - engineBefore) + " " + bySprite);
        }

        GuiGraphics gui = new GuiGraphics(minecraft, buffers);
        if (!minecraft.options.hideGui) {
            // Nothing of vanilla's own HUD is drawn between Pre and Post, so the hud lines hold
            // only what listeners draw.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(gui, delta));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, delta));
            describeGui("hud", gui, lines);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            GuiGraphics screenGui = new GuiGraphics(minecraft, buffers);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, screenGui, 0, 0, partialTick));
            screen.render(screenGui, 0, 0, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, screenGui, 0, 0, partialTick));
            describeGui("screen " + screen.getClass().getSimpleName(), screenGui, lines);
            StringBuilder buttons = new StringBuilder();
            screen.children().forEach(child -> {
                if (child instanceof AbstractWidget widget) {
                    buttons.append(" [").append(widget.getMessage().getString()).append(']');
                }
            });
            if (buttons.length() > 0) {
                lines.add("screen " + screen.getClass().getSimpleName() + " buttons:" + buttons);
            }
        }
        buffers.endBatch();
        buffers.drainDrawn();
        return lines;
    }

    private static void describeGui(String what, GuiGraphics gui, List<String> lines) {
        if (gui.fills().isEmpty() && gui.texts().isEmpty() && gui.blits().isEmpty()) {
            return;
        }
        lines.add(what + " drew " + gui.fills().size() + " fills, " + gui.blits().size() + " blits, " + gui.texts().size() + " texts");
        gui.texts().stream().limit(24).forEach(text -> lines.add(what + " text " + text));
        if (gui.texts().size() > 24) {
            lines.add(what + " ... " + (gui.texts().size() - 24) + " more texts");
        }
        gui.blits().stream().limit(24).forEach(blit -> lines.add(what + " blit " + blit));
        if (gui.blits().size() > 24) {
            lines.add(what + " ... " + (gui.blits().size() - 24) + " more blits");
        }
    }

    /** Vanilla's day fog colour, dimmed by the time of day, rain and thunder. */
    private float[] baseFogColor(float partialTick) {
        // The day fraction serves directly as the sun angle and the colour starts from fixed
        // values; vanilla bends the sun angle over the day and starts from the biome fog colour
        // blended toward the sky colour.
        double dayFraction = Math.floorMod(clientLevel.getDayTime(), 24000L) / 24000.0D - 0.25D;
        float brightness = (float) Math.max(0.0D, Math.min(1.0D, Math.cos(dayFraction * 2.0D * Math.PI) * 2.0D + 0.5D));
        float r = 0.753F * (brightness * 0.94F + 0.06F);
        float g = 0.847F * (brightness * 0.94F + 0.06F);
        float b = 1.0F * (brightness * 0.91F + 0.09F);
        float rain = clientLevel.getRainLevel(partialTick);
        if (rain > 0.0F) {
            r *= 1.0F - rain * 0.5F;
            g *= 1.0F - rain * 0.5F;
            b *= 1.0F - rain * 0.4F;
        }
        float thunder = clientLevel.getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            r *= 1.0F - thunder * 0.5F;
            g *= 1.0F - thunder * 0.5F;
            b *= 1.0F - thunder * 0.5F;
        }
        return new float[] {r, g, b};
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(Frustum frustum, Vec3 cam, float partialTick, MultiBufferSource.BufferSource buffers, List<String> lines) {
        double range = minecraft.gameRenderer.getRenderDistance();
        for (Entity entity : clientLevel.getAllEntities()) {
            EntityRenderer renderer = entityRenderers.get(entity.getType());
            if (renderer == null || entity.isRemoved() || entity.position().distanceTo(cam) > range) {
                continue;
            }
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId();
            if (!renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) {
                lines.add("entity " + name + " culled");
                continue;
            }
            int particles = minecraft.particleEngine.getParticles().size();
            PoseStack pose = new PoseStack();
            pose.translate(entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z);
            // Drawn at full brightness with the entity's current position and yaw; vanilla
            // interpolates both by the partial tick and uses the light at the entity.
            renderer.render(entity, entity.getYRot(), partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
            StringBuilder line = new StringBuilder("entity " + name + " rendered by " + renderer.getClass().getSimpleName());
            buffers.drainDrawn().forEach((type, drawn) -> line.append("; ").append(type).append(": ").append(drawn));
            int added = minecraft.particleEngine.getParticles().size() - particles;
            if (added != 0) {
                line.append("; particle engine ").append(added > 0 ? "+" : "").append(added);
            }
            lines.add(line.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderBlockEntities(Frustum frustum, Vec3 cam, float partialTick, MultiBufferSource.BufferSource buffers, List<String> lines) {
        for (BlockEntity blockEntity : clientLevel.getBlockEntities()) {
            BlockEntityRenderer renderer = blockEntityRenderers.get(blockEntity.getType());
            if (renderer == null) {
                continue;
            }
            BlockPos pos = blockEntity.getBlockPos();
            String name = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()) + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ();
            if (!renderer.shouldRender(blockEntity, cam) || !(renderer.shouldRenderOffScreen(blockEntity) || frustum.isVisible(new AABB(pos)))) {
                lines.add("block entity " + name + " not in view");
                continue;
            }
            PoseStack pose = new PoseStack();
            pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            // Drawn at full brightness; vanilla passes the light level at the block entity's
            // position.
            renderer.render(blockEntity, partialTick, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
            // Block entity draws are shown in the block's own frame (camera offset taken back out).
            Map<String, MultiBufferSource.Drawn> drawn = buffers.drainDrawn();
            drawn.forEach((type, what) -> {
                for (int i = 0; i < 3; i++) {
                    double offset = i == 0 ? pos.getX() - cam.x : i == 1 ? pos.getY() - cam.y : pos.getZ() - cam.z;
                    what.min[i] -= (float) offset;
                    what.max[i] -= (float) offset;
                }
                lines.add("block entity " + name + " drew " + type + ": " + what);
            });
            if (drawn.isEmpty()) {
                lines.add("block entity " + name + " drew nothing");
            }
            buffers.drainTexts().forEach(text -> lines.add("block entity " + name + " text "
                    + text.offset(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z)));
        }
    }

    /** The open-screen and close packets between the server's menu and the client's screen. */
    private void syncMenus() {
        AbstractContainerMenu serverMenu = player.containerMenu;
        if (serverMenu != null && serverMenu != shownServerMenu) {
            shownServerMenu = serverMenu;
            RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(player.getLastMenuExtraData()), level.registryAccess());
            AbstractContainerMenu clientMenu = serverMenu.getType().create(serverMenu.containerId, localPlayer.getInventory(), extra);
            MenuScreens.create(clientMenu, minecraft, player.getLastMenuTitle());
        } else if (serverMenu == null && shownServerMenu != null) {
            shownServerMenu = null;
            localPlayer.containerMenu = null;
            if (minecraft.screen instanceof MenuAccess<?>) {
                minecraft.setScreen(null);
            }
        } else if (serverMenu != null && localPlayer.containerMenu == null) {
            shownServerMenu = null;
            player.closeContainer();
        }
    }

    /** Clicks the open screen's widget whose label is the text (or, failing that, the one label that contains it). */
    private void click(String label) {
        Screen screen = client().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        List<AbstractWidget> widgets = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
        List<AbstractWidget> matches = widgets.stream().filter(w -> w.getMessage().getString().equals(label)).toList();
        if (matches.isEmpty()) {
            matches = widgets.stream().filter(w -> w.getMessage().getString().contains(label)).toList();
        }
        if (matches.size() != 1) {
            throw new IllegalArgumentException("no single button \"" + label + "\" on " + screen.getClass().getSimpleName() + "; buttons: "
                    + widgets.stream().map(w -> "[" + w.getMessage().getString() + "]").toList());
        }
        AbstractWidget widget = matches.get(0);
        HostOutput.add("host", "clicked [" + widget.getMessage().getString() + "] on " + screen.getClass().getSimpleName());
        screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D, 0);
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
