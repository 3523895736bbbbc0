/*
 * Declares the mod's blocks, block items, tools, block entity types, a menu type, a sound event
 * and four entity types under the expandedweather2dynamics namespace. Each is a DeferredHolder
 * whose supplier runs only when NeoForge fires the matching registry event. Nothing is created
 * until register is called with the mod event bus, which attaches the six deferred registers and a
 * creative-tab listener. Calling get on a holder before its registry has been filled fails because
 * the holder is not yet bound. Other classes reach the registered objects through the public
 * holders, as SpcRiskBlockEntity does for its own type.
 */
package com.draberel.registry;

import com.draberel.alert.WeatherAlertSirenBlock;
import com.draberel.alert.WeatherAlertSirenBlockEntity;
import com.draberel.anemometer.AnemometerBlock;
import com.draberel.anemometer.AnemometerBlockEntity;
import com.draberel.radar.PortableRadarItem;
import com.draberel.radar.RadarBlock;
import com.draberel.radar.RadarBlockEntity;
import com.draberel.radar.RadarMenu;
import com.draberel.spc.SpcRiskBlock;
import com.draberel.spc.SpcRiskBlockEntity;
import com.draberel.survey.DamageSurveyorItem;
import com.draberel.weather.DustDevilEntity;
import com.draberel.weather.GustnadoEntity;
import com.draberel.weather.LandspoutEntity;
import com.draberel.weather.WaterspoutEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModContent {
    /**
     * Each register is tied to one vanilla registry and the same namespace, so a holder's id is
     * that namespace plus the name given to register, for example
     * expandedweather2dynamics:radar_block.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "expandedweather2dynamics");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "expandedweather2dynamics");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "expandedweather2dynamics");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, "expandedweather2dynamics");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "expandedweather2dynamics");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "expandedweather2dynamics");

    /**
     * Copies iron block properties, then overrides map colour, hardness 1.5, blast resistance 6.0
     * and sound, and turns off occlusion so the faces of neighbouring blocks behind it are still
     * drawn.
     */
    public static final DeferredHolder<Block, RadarBlock> RADAR_BLOCK = BLOCKS.register("radar_block", () ->
            new RadarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.METAL).noOcclusion()));

    /**
     * The supplier calls RADAR_BLOCK.get(), which works because the block registry is filled
     * before the item registry; block and item share the name radar_block, but they live in
     * separate registries, so the ids do not clash.
     */
    public static final DeferredHolder<Item, BlockItem> RADAR_BLOCK_ITEM = ITEMS.register("radar_block", () ->
            new BlockItem(RADAR_BLOCK.get(), new Item.Properties()));

    /**
     * stacksTo(1) keeps each portable radar in its own slot.
     */
    public static final DeferredHolder<Item, PortableRadarItem> PORTABLE_RADAR_ITEM = ITEMS.register("portable_radar", () ->
            new PortableRadarItem(new Item.Properties().stacksTo(1)));

    /**
     * The type lists RADAR_BLOCK as its only valid block, and the null passed to build is the
     * data-fixer type, so no data fixing is applied to this block entity's saved tag.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadarBlockEntity>> RADAR_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("radar_block", () -> BlockEntityType.Builder.of(RadarBlockEntity::new, RADAR_BLOCK.get()).build(null));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives the
     * extra data buffer the server sends when opening the menu, so RadarMenu::new must accept that
     * buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RadarMenu>> RADAR_MENU =
            MENUS.register("radar_menu", () -> IMenuTypeExtension.create(RadarMenu::new));

    /**
     * Based on iron bars rather than a full block, with lower hardness 0.8 and resistance 4.0 than
     * the radar.
     */
    public static final DeferredHolder<Block, AnemometerBlock> ANEMOMETER_BLOCK = BLOCKS.register("anemometer", () ->
            new AnemometerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BARS).mapColor(MapColor.METAL).strength(0.8F, 4.0F).sound(SoundType.METAL).noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> ANEMOMETER_BLOCK_ITEM = ITEMS.register("anemometer", () ->
            new BlockItem(ANEMOMETER_BLOCK.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnemometerBlockEntity>> ANEMOMETER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("anemometer", () -> BlockEntityType.Builder.of(AnemometerBlockEntity::new, ANEMOMETER_BLOCK.get()).build(null));

    /**
     * The siren and the risk block share copper-block properties, hardness 1.2 and resistance 5.0,
     * and differ only in map colour and block class.
     */
    public static final DeferredHolder<Block, WeatherAlertSirenBlock> WEATHER_ALERT_SIREN_BLOCK = BLOCKS.register("weather_alert_siren", () ->
            new WeatherAlertSirenBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_RED).strength(1.2F, 5.0F).sound(SoundType.METAL).noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> WEATHER_ALERT_SIREN_BLOCK_ITEM = ITEMS.register("weather_alert_siren", () ->
            new BlockItem(WEATHER_ALERT_SIREN_BLOCK.get(), new Item.Properties()));

    /**
     * Each block entity type is bound to exactly one block, so putting one of these block entity
     * classes on another block needs that block added to its builder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeatherAlertSirenBlockEntity>> WEATHER_ALERT_SIREN_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("weather_alert_siren", () -> BlockEntityType.Builder.of(WeatherAlertSirenBlockEntity::new, WEATHER_ALERT_SIREN_BLOCK.get()).build(null));

    public static final DeferredHolder<Block, SpcRiskBlock> SPC_RISK_BLOCK = BLOCKS.register("spc_risk_block", () ->
            new SpcRiskBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_GREEN).strength(1.2F, 5.0F).sound(SoundType.METAL).noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> SPC_RISK_BLOCK_ITEM = ITEMS.register("spc_risk_block", () ->
            new BlockItem(SPC_RISK_BLOCK.get(), new Item.Properties()));

    /**
     * SpcRiskBlockEntity's constructor reads this holder, so this type must be registered before
     * any such block entity is created.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpcRiskBlockEntity>> SPC_RISK_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("spc_risk_block", () -> BlockEntityType.Builder.of(SpcRiskBlockEntity::new, SPC_RISK_BLOCK.get()).build(null));

    public static final DeferredHolder<Item, DamageSurveyorItem> DAMAGE_SURVEYOR_ITEM = ITEMS.register("damage_surveyor", () ->
            new DamageSurveyorItem(new Item.Properties().stacksTo(1)));

    /**
     * A variable-range sound event has its audible distance scale with the volume it is played at,
     * instead of using a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TORNADO_ROAR_SOUND = SOUNDS.register("tornado_roar", () ->
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "tornado_roar")));

    /**
     * sized gives the hitbox width and height in blocks; clientTrackingRange is in chunks, so 12
     * sends this entity to clients within about 192 blocks; updateInterval 2 sends position
     * updates every second tick. The string passed to build is the id given to the type itself.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DustDevilEntity>> DUST_DEVIL_ENTITY = ENTITIES.register("dust_devil", () ->
            EntityType.Builder.of(DustDevilEntity::new, MobCategory.MISC).sized(0.8F, 1.8F).clientTrackingRange(12).updateInterval(2).build("expandedweather2dynamics:dust_devil"));

    /**
     * Landspout and waterspout track only to 10 chunks and have taller hitboxes than the dust
     * devil and gustnado.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LandspoutEntity>> LANDSPOUT_ENTITY = ENTITIES.register("landspout", () ->
            EntityType.Builder.of(LandspoutEntity::new, MobCategory.MISC).sized(1.1F, 2.4F).clientTrackingRange(10).updateInterval(2).build("expandedweather2dynamics:landspout"));

    public static final DeferredHolder<EntityType<?>, EntityType<WaterspoutEntity>> WATERSPOUT_ENTITY = ENTITIES.register("waterspout", () ->
            EntityType.Builder.of(WaterspoutEntity::new, MobCategory.MISC).sized(1.0F, 2.2F).clientTrackingRange(10).updateInterval(2).build("expandedweather2dynamics:waterspout"));

    public static final DeferredHolder<EntityType<?>, EntityType<GustnadoEntity>> GUSTNADO_ENTITY = ENTITIES.register("gustnado", () ->
            EntityType.Builder.of(GustnadoEntity::new, MobCategory.MISC).sized(0.9F, 1.6F).clientTrackingRange(12).updateInterval(2).build("expandedweather2dynamics:gustnado"));

    private ModContent() {
    }

    /**
     * Must be called during mod construction, before the registry events fire; otherwise the
     * suppliers above never run and every holder's get fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        SOUNDS.register(modEventBus);
        ENTITIES.register(modEventBus);
        // addCreative listens for a mod-bus event, so it has to be added to the same bus passed in
        // here.
        modEventBus.addListener(ModContent::addCreative);
    }

    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // The four block items go into both the functional and the redstone tab, so each appears
        // twice across the creative menu.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS || event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            event.accept(RADAR_BLOCK_ITEM.get());
            event.accept(ANEMOMETER_BLOCK_ITEM.get());
            event.accept(WEATHER_ALERT_SIREN_BLOCK_ITEM.get());
            event.accept(SPC_RISK_BLOCK_ITEM.get());
        }
        // Only the two single-stack tools go into tools and utilities; tabs not matched here
        // receive nothing from this method.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(PORTABLE_RADAR_ITEM.get());
            event.accept(DAMAGE_SURVEYOR_ITEM.get());
        }
    }
}
