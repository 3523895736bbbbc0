/*
 * Declares the addon's whole configuration as one NeoForge ModConfigSpec, plus helpers that turn
 * the width settings into block counts. A single shared builder is walked from top to bottom. Each
 * static block that pushes a name opens a section, the value fields after it register keys inside
 * that section, and a matching pop closes it. This works only because Java runs static field
 * initializers and static blocks in source order. Every field is a handle whose get() returns the
 * value loaded from the file. The three effective* methods at the end choose between the miles and
 * blocks forms of a width pair through milesToBlocks.
 */
package com.draberel;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The class holds only static members, and the private constructor at the end means it is never
 * instantiated. Code reads a setting as Config.SOME_FIELD.get(). Because that reads the loaded
 * value, a caller sees changes without keeping its own copy.
 */
public final class Config {
    /**
     * Treats one block as one metre, so one international mile of 1609.344 m is 1609.344 blocks.
     * milesToBlocks and the derived width limit below both rest on this single constant.
     */
    public static final double BLOCKS_PER_MILE = 1609.344;
    /**
     * Shared upper bound for every width key. The mile keys use 50000 directly. The block keys use
     * the product computed on the next line, 50000 × 1609.344 = 80,467,200 blocks, so both limits
     * describe the same distance and cannot drift apart.
     */
    public static final double MAX_CONFIG_WIDTH_MILES = 50000.0;
    public static final double MAX_CONFIG_WIDTH_BLOCKS = MAX_CONFIG_WIDTH_MILES * BLOCKS_PER_MILE;

    /**
     * One builder shared by every initializer below. push and pop change its current path, so
     * where a field sits in this file decides which section its key lands in. Moving a field
     * across a push or pop boundary moves its key to another section.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Registered before the first push, so this key sits at the top level of the file, outside
     * every named section.
     */
    public static final ModConfigSpec.BooleanValue LOG_STARTUP = BUILDER
            .comment("Whether to log Weather2 dependency status during common setup.")
            .define("logStartup", true);

    static {
        // Opens the persistence section. Each push here is paired with a pop further down. A
        // missing pop would nest every later section inside this one, which would change their
        // paths, so values saved under the old paths would no longer be read.
        BUILDER.push("persistence");
    }
    /**
     * The bare key enabled appears in many sections. This is legal because each copy lives under a
     * different pushed path, for example persistence.enabled versus dynamics.enabled. Two keys
     * with the same name inside one section would clash.
     */
    public static final ModConfigSpec.BooleanValue PERSISTENCE_ENABLED = BUILDER
            .comment("Persists addon storm state such as tornado width, bend, alert cooldowns, and satellite tornadoes through Weather2 storm NBT.")
            .define("enabled", true);
    static {
        // Returns the builder to the top level so the next push starts a sibling section instead
        // of a child of persistence.
        BUILDER.pop();
    }

    static {
        // Opens the largest section, which covers steering wander, funnel bend, morphology tags,
        // intensity changes, spin and atmospheric drift. Every key in it must be unique within
        // dynamics, even though names such as enabled repeat in other sections.
        BUILDER.push("dynamics");
    }
    public static final ModConfigSpec.BooleanValue DYNAMICS_ENABLED = BUILDER
            .comment("Enables unpredictable Weather2 tornado motion.")
            .define("enabled", true);
    /**
     * Bounds given to defineInRange are what the spec validates. A saved value outside 0–120
     * degrees fails validation on load and is corrected rather than used as written. The same
     * applies to every ranged key in this file.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_WANDER_MAX_DEGREES = BUILDER
            .comment("Maximum random steering angle added to Weather2 tornado movement.")
            .defineInRange("tornadoWanderMaxDegrees", 38.0D, 0.0D, 120.0D);
    /**
     * The lower bound is 0.001, not 0, so this smoothing factor can never be set to exactly zero.
     * The other smoothing keys here share that floor, except dynamicWindSmoothing, whose floor is
     * 0.01.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_WANDER_SMOOTHING = BUILDER
            .comment("How quickly tornadoes turn toward the next random steering target.")
            .defineInRange("tornadoWanderSmoothing", 0.045D, 0.001D, 1.0D);
    /**
     * The minimum and maximum retarget ticks are separate keys, and each is checked against
     * 1–12000 on its own. At 20 ticks per second the defaults of 60 and 180 span 3 to 9 seconds,
     * and the upper bound of 12000 is 10 minutes.
     */
    public static final ModConfigSpec.IntValue TORNADO_WANDER_MIN_RETARGET_TICKS = BUILDER
            .defineInRange("tornadoWanderMinRetargetTicks", 60, 1, 12000);
    public static final ModConfigSpec.IntValue TORNADO_WANDER_MAX_RETARGET_TICKS = BUILDER
            .defineInRange("tornadoWanderMaxRetargetTicks", 180, 1, 12000);
    public static final ModConfigSpec.BooleanValue TORNADO_FUNNEL_BEND_ENABLED = BUILDER
            .comment("Makes Weather2 tornado funnels visibly lean, bend, and curve by offsetting funnel layers.")
            .define("tornadoFunnelBend", true);
    /**
     * Two independent bend budgets: a maximum lean of 72 blocks (range 0–240) and a sway of 20
     * blocks (range 0–120). Setting either to 0 is a legal value.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_FUNNEL_BEND_MAX_BLOCKS = BUILDER
            .defineInRange("tornadoFunnelBendMaxBlocks", 72.0D, 0.0D, 240.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_FUNNEL_BEND_SWAY_BLOCKS = BUILDER
            .defineInRange("tornadoFunnelBendSwayBlocks", 20.0D, 0.0D, 120.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_FUNNEL_BEND_SMOOTHING = BUILDER
            .defineInRange("tornadoFunnelBendSmoothing", 0.075D, 0.001D, 1.0D);
    /**
     * The key string is funnelBendAnchorFraction, without the tornado prefix the field name
     * carries. Only the key string appears in the file, so renaming it would leave any value saved
     * under the old name unread. The range stops at 0.95, while the height-fraction key below may
     * reach 1.0.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_FUNNEL_BEND_ANCHOR_FRACTION = BUILDER
            .defineInRange("funnelBendAnchorFraction", 0.06D, 0.0D, 0.95D);
    public static final ModConfigSpec.DoubleValue TORNADO_FUNNEL_BEND_MAX_HEIGHT_FRACTION = BUILDER
            .defineInRange("funnelBendMaxHeightFraction", 1.0D, 0.0D, 1.0D);
    public static final ModConfigSpec.BooleanValue TORNADO_ELEPHANT_TRUNK_ENABLED = BUILDER
            .comment("Allows narrow/moderate tornadoes to use an elephant-trunk visual morphology without changing tornado labels or windfield physics.")
            .define("elephantTrunkTornadoes", true);
    /**
     * The default of 0.07 is twice the drill-bit default of 0.035. Both are probabilities bounded
     * to 0–1, so a value of 1.0 is accepted.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_ELEPHANT_TRUNK_CHANCE = BUILDER
            .comment("Per-retarget chance for a narrow tornado to become an elephant-trunk visual variant. Kept low because this tag is rare and mutually exclusive with sidewinders and multi-vortex episodes.")
            .defineInRange("elephantTrunkChance", 0.07D, 0.0D, 1.0D);
    /**
     * Unlike the scouring, multi-vortex, horizontal-vortex, satellite and cycloidal stage keys,
     * which are bounded 4–9, this key and the drill-bit stage key accept anything from 0 to 32.
     */
    public static final ModConfigSpec.IntValue TORNADO_ELEPHANT_TRUNK_MIN_STAGE = BUILDER
            .comment("Minimum Weather2 tornado intensity stage for elephant-trunk visuals. Weather2 forming stage is normally 4.")
            .defineInRange("elephantTrunkMinStage", 4, 0, 32);
    /**
     * The lower bound is 0.05 rather than 0, so this width-fraction cap can never be set to zero.
     * The default of 0.70 falls between the widths section's visible-funnel fraction defaults of
     * 0.35 and 0.75, but those keys are separate.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_ELEPHANT_TRUNK_MAX_VISIBLE_WIDTH_FRACTION = BUILDER
            .comment("Maximum visible-funnel to damage-path width fraction for elephant-trunk visuals. Wider wedge-like funnels are blocked.")
            .defineInRange("elephantTrunkMaxVisibleWidthFraction", 0.70D, 0.05D, 1.0D);
    /**
     * Curve strength may go up to 3.0, which is 2.4 times the default of 1.25. The transition
     * default of 55 ticks is 2.75 seconds, and the 1200-tick ceiling is one minute.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_ELEPHANT_TRUNK_CURVE_STRENGTH = BUILDER
            .defineInRange("elephantTrunkCurveStrength", 1.25D, 0.0D, 3.0D);
    public static final ModConfigSpec.IntValue TORNADO_ELEPHANT_TRUNK_TRANSITION_TICKS = BUILDER
            .defineInRange("elephantTrunkTransitionTicks", 55, 1, 1200);
    public static final ModConfigSpec.BooleanValue TORNADO_DRILL_BIT_ENABLED = BUILDER
            .comment("Allows rare drill-bit tornado morphology: a very narrow, fast-spinning funnel that can still carry strong windfield damage.")
            .define("drillBitTornadoes", true);
    public static final ModConfigSpec.DoubleValue TORNADO_DRILL_BIT_CHANCE = BUILDER
            .comment("Per-retarget chance for an eligible tornado to lock into the drill-bit tag. The tag is mutually exclusive with sidewinders, elephant trunks, and multi-vortex episodes.")
            .defineInRange("drillBitChance", 0.035D, 0.0D, 1.0D);
    /**
     * Defaults to stage 5, one above the elephant-trunk default of 4. Both accept 0–32.
     */
    public static final ModConfigSpec.IntValue TORNADO_DRILL_BIT_MIN_STAGE = BUILDER
            .comment("Minimum Weather2 tornado intensity stage for drill-bit visuals.")
            .defineInRange("drillBitMinStage", 5, 0, 32);
    public static final ModConfigSpec.BooleanValue NO_PLAYER_AIM_ON_SPAWN = BUILDER
            .comment("Prevents natural Weather2 tornadoes from steering directly at the nearest player when they form.")
            .define("noPlayerAimOnSpawn", true);
    public static final ModConfigSpec.BooleanValue ENVIRONMENTAL_INTENSITY_ENABLED = BUILDER
            .comment("Allows tornadoes to reintensify or deintensify based on nearby environment.")
            .define("environmentalIntensity", true);
    /**
     * The default of 100 ticks is one scan every 5 seconds. The bounds of 20 and 6000 ticks allow
     * anywhere from 1 second to 5 minutes.
     */
    public static final ModConfigSpec.IntValue ENVIRONMENT_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("environmentScanIntervalTicks", 100, 20, 6000);
    /**
     * The reintensify (0.68) and deintensify (0.28) thresholds are each checked against 0–1
     * separately. Nothing in the spec requires the first to stay above the second.
     */
    public static final ModConfigSpec.DoubleValue ENVIRONMENT_REINTENSIFY_THRESHOLD = BUILDER
            .defineInRange("environmentReintensifyThreshold", 0.68D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue ENVIRONMENT_DEINTENSIFY_THRESHOLD = BUILDER
            .defineInRange("environmentDeintensifyThreshold", 0.28D, 0.0D, 1.0D);
    public static final ModConfigSpec.BooleanValue TORNADO_WEIGHTED_INTENSITY_DISTRIBUTION = BUILDER
            .comment("Reweights natural Weather2 tornado max-intensity rolls so EF0/EF1 are common, EF2/EF3 are uncommon, and EF4/EF5 are rare. This never sets the current storm stage directly.")
            .define("weightedTornadoIntensityDistribution", true);
    /**
     * Accepts 0–4. The default of 1.18 is an 18 percent increase, and 0 is a legal value.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_CAPABLE_RATE_BOOST = BUILDER
            .comment("Small multiplier for natural tornado-capable max-intensity rolls from the daily SPC outlook. Values above 1 make tornado-capable storms a little more common without instant spawning.")
            .defineInRange("tornadoCapableRateBoost", 1.18D, 0.0D, 4.0D);
    public static final ModConfigSpec.BooleanValue TORNADO_WIND_SPEED_SPIN_ENABLED = BUILDER
            .comment("Scales Weather2 tornado visual spin speed from the addon tornado windfield mph.")
            .define("windSpeedSpin", true);
    /**
     * Minimum and maximum spin are separate keys, both within 0–2. Their defaults are 0.055 and
     * 0.36.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_WIND_SPEED_SPIN_MIN = BUILDER
            .defineInRange("windSpeedSpinMin", 0.055D, 0.0D, 2.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_WIND_SPEED_SPIN_MAX = BUILDER
            .defineInRange("windSpeedSpinMax", 0.36D, 0.0D, 2.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_WIND_SPEED_SPIN_SMOOTHING = BUILDER
            .defineInRange("windSpeedSpinSmoothing", 0.12D, 0.001D, 1.0D);
    /**
     * The reference wind band defaults to 65–321 mph. Those numbers match damage.ef0PickupMph and
     * windfield.stage5Mph, but they are separate keys and do not follow edits to either. The upper
     * reference has a floor of 1 mph, while the lower one may be 0.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_WIND_SPEED_SPIN_REFERENCE_MIN_MPH = BUILDER
            .defineInRange("windSpeedSpinReferenceMinMph", 65.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_WIND_SPEED_SPIN_REFERENCE_MAX_MPH = BUILDER
            .defineInRange("windSpeedSpinReferenceMaxMph", 321.0D, 1.0D, 500.0D);
    public static final ModConfigSpec.BooleanValue ATMOSPHERIC_STEERING_ENABLED = BUILDER
            .comment("Binds natural Weather2 storm motion to Weather2's global wind grid with an ENE/right-of-flow steering bias.")
            .define("atmosphericSteering", true);
    /**
     * Worked case for the stated formula: a global wind vector of length 1.0 times 0.38 gives a
     * target speed of 0.38. That lies between the default minimum drift of 0.055 and maximum of
     * 0.54 below.
     */
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_COEFFICIENT = BUILDER
            .comment("Target storm translational speed multiplier: target velocity = global wind vector * this coefficient.")
            .defineInRange("atmosphericSteeringCoefficient", 0.38D, 0.0D, 4.0D);
    /**
     * The range runs from −90 to 90 degrees, so negative angles pass validation as well as
     * positive ones.
     */
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_RIGHT_BIAS_DEGREES = BUILDER
            .comment("Clockwise right-of-flow rotation applied to the global wind vector. 15 degrees matches the default mesocyclone bias.")
            .defineInRange("atmosphericSteeringRightBiasDegrees", 15.0D, -90.0D, 90.0D);
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_ENE_BIAS_STRENGTH = BUILDER
            .comment("Blends the rotated wind toward an east-northeast storm track. Set 0 for pure Weather2 wind-grid flow.")
            .defineInRange("atmosphericSteeringEneBiasStrength", 0.55D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_WOBBLE_FRACTION = BUILDER
            .comment("Slow steering-current variability. This is deterministic meander, not per-tick random jitter; hurricanes use a stronger minimum.")
            .defineInRange("atmosphericSteeringWobbleFraction", 0.32D, 0.0D, 1.5D);
    /**
     * The minimum drift bound allows 0, but the maximum drift bound has a floor of 0.01. The two
     * are checked independently, so the spec does not compare them with each other.
     */
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_MIN_SPEED = BUILDER
            .comment("Minimum natural drift speed while atmospheric steering is active.")
            .defineInRange("atmosphericSteeringMinSpeed", 0.055D, 0.0D, 2.0D);
    public static final ModConfigSpec.DoubleValue ATMOSPHERIC_STEERING_MAX_SPEED = BUILDER
            .comment("Maximum natural drift speed from atmospheric steering before Weather2 sync.")
            .defineInRange("atmosphericSteeringMaxSpeed", 0.54D, 0.01D, 4.0D);
    static {
        // Closes dynamics. Every key from the wander settings through atmospheric steering lives
        // under that section path.
        BUILDER.pop();
    }

    static {
        // Opens the widths section. Its mile and block pairs are combined by the effective*
        // helpers at the end of the class, not read raw.
        BUILDER.push("widths");
    }
    public static final ModConfigSpec.BooleanValue VARIABLE_WIDTHS_ENABLED = BUILDER
            .comment("Enables tornado width changes that are independent of windspeed.")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue TORNADO_REALISTIC_WIDTH_MODEL = BUILDER
            .comment("Uses separate damage-path width, visible funnel width, core radius, and radius of maximum wind.")
            .define("realisticModel", true);
    /**
     * The two legacy multipliers share the range 0.1–50 and default to 0.45 and 2.35. Each is
     * checked on its own.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_WIDTH_MIN_MULTIPLIER = BUILDER
            .comment("Legacy multiplier used only when realisticModel=false. This is not miles.")
            .defineInRange("tornadoWidthMinMultiplier", 0.45D, 0.1D, 50.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_WIDTH_MAX_MULTIPLIER = BUILDER
            .comment("Legacy multiplier used only when realisticModel=false. This is not miles.")
            .defineInRange("tornadoWidthMaxMultiplier", 2.35D, 0.1D, 50.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_WIDTH_SMOOTHING = BUILDER
            .defineInRange("tornadoWidthSmoothing", 0.035D, 0.001D, 1.0D);
    /**
     * Width retarget defaults of 200 and 700 ticks span 10 to 35 seconds. Like the other min/max
     * tick pairs, each key only has its own 1–12000 bound.
     */
    public static final ModConfigSpec.IntValue TORNADO_WIDTH_MIN_RETARGET_TICKS = BUILDER
            .defineInRange("widthRetargetMinTicks", 200, 1, 12000);
    public static final ModConfigSpec.IntValue TORNADO_WIDTH_MAX_RETARGET_TICKS = BUILDER
            .defineInRange("widthRetargetMaxTicks", 700, 1, 12000);
    /**
     * The block-width bounds run from 3 blocks up to MAX_CONFIG_WIDTH_BLOCKS, which is 80,467,200.
     * effectiveMinDamageWidthBlocks returns this value only while the mile key is 0.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_MIN_DAMAGE_WIDTH_BLOCKS = BUILDER
            .comment("Minimum realistic damage-path width in blocks when minDamageWidthMiles is 0.")
            .defineInRange("minDamageWidthBlocks", 12.0D, 3.0D, MAX_CONFIG_WIDTH_BLOCKS);
    public static final ModConfigSpec.DoubleValue TORNADO_MAX_DAMAGE_WIDTH_BLOCKS = BUILDER
            .comment("Maximum realistic damage-path width in blocks when maxDamageWidthMiles is 0. One mile is 1609.344 blocks.")
            .defineInRange("maxDamageWidthBlocks", 420.0D, 3.0D, MAX_CONFIG_WIDTH_BLOCKS);
    /**
     * Because 0 is both the default and the lower bound, a fresh file always falls back to the
     * block key. Any positive mile value wins instead. For example, 0.25 miles becomes 402.336
     * blocks in effectiveMinDamageWidthBlocks.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_MIN_DAMAGE_WIDTH_MILES = BUILDER
            .comment("Optional minimum damage-path width in miles. Set to 0 to use minDamageWidthBlocks.")
            .defineInRange("minDamageWidthMiles", 0.0D, 0.0D, MAX_CONFIG_WIDTH_MILES);
    public static final ModConfigSpec.DoubleValue TORNADO_MAX_DAMAGE_WIDTH_MILES = BUILDER
            .comment("Optional maximum damage-path width in miles. Set to 0 to use maxDamageWidthBlocks; use miles only for unusually large events.")
            .defineInRange("maxDamageWidthMiles", 0.0D, 0.0D, MAX_CONFIG_WIDTH_MILES);
    /**
     * The default cap of 320 blocks is below the default maximum damage width of 420. The cap is
     * read through effectiveMaxVisibleFunnelWidthBlocks, which applies its own 3-block floor.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_MAX_VISIBLE_FUNNEL_WIDTH_BLOCKS = BUILDER
            .comment("Safety cap for the rendered Weather2 funnel base size in blocks when maxVisibleFunnelWidthMiles is 0. Damage-path width can still be larger.")
            .defineInRange("maxVisibleFunnelWidthBlocks", 320.0D, 3.0D, MAX_CONFIG_WIDTH_BLOCKS);
    public static final ModConfigSpec.DoubleValue TORNADO_MAX_VISIBLE_FUNNEL_WIDTH_MILES = BUILDER
            .comment("Optional rendered funnel cap in miles. Set to 0 to use maxVisibleFunnelWidthBlocks. Huge values can be heavy because Weather2 also uses funnel size internally.")
            .defineInRange("maxVisibleFunnelWidthMiles", 0.0D, 0.0D, MAX_CONFIG_WIDTH_MILES);
    /**
     * The visible-funnel fraction bounds default to 0.35 and 0.75. Each is checked against
     * 0.05–1.0 on its own.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_VISIBLE_FUNNEL_FRACTION_MIN = BUILDER
            .defineInRange("visibleFunnelFractionMin", 0.35D, 0.05D, 1.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_VISIBLE_FUNNEL_FRACTION_MAX = BUILDER
            .defineInRange("visibleFunnelFractionMax", 0.75D, 0.05D, 1.0D);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the damage section, which covers block-removal limits, pickup protections and the
        // wind-speed ladder used for material resistance.
        BUILDER.push("damage");
    }
    public static final ModConfigSpec.BooleanValue DAMAGE_ENABLED = BUILDER
            .comment("Enables balanced tornado damage limits and strength checks.")
            .define("enabled", true);
    /**
     * A per-storm, per-tick budget of 18 blocks by default. The range allows 0 and up to 1000.
     */
    public static final ModConfigSpec.IntValue DAMAGE_MAX_BLOCKS_PER_STORM_PER_TICK = BUILDER
            .defineInRange("maxBlocksPerStormPerTick", 18, 0, 1000);
    /**
     * The strength multiplier bounds default to 0.8 and 1.5. Both share the range 0.05–10 and are
     * not cross-checked.
     */
    public static final ModConfigSpec.DoubleValue DAMAGE_BLOCK_STRENGTH_MIN_MULTIPLIER = BUILDER
            .defineInRange("blockStrengthMinMultiplier", 0.8D, 0.05D, 10.0D);
    public static final ModConfigSpec.DoubleValue DAMAGE_BLOCK_STRENGTH_MAX_MULTIPLIER = BUILDER
            .defineInRange("blockStrengthMaxMultiplier", 1.5D, 0.05D, 10.0D);
    public static final ModConfigSpec.BooleanValue DAMAGE_LOADED_CHUNKS_ONLY = BUILDER
            .define("loadedChunksOnly", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_OPEN_DOORS = BUILDER
            .define("openDoorsInsteadOfRipping", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_GRAB_LIVING_ENTITIES = BUILDER
            .define("grabLivingEntities", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_GRAB_PLAYERS = BUILDER
            .define("grabPlayers", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_GROUND_SCOURING = BUILDER
            .define("groundScouring", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_TREE_DEBARKING = BUILDER
            .define("treeDebarking", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_PRESERVE_INVENTORY_BLOCK_ENTITIES = BUILDER
            .comment("Keeps chests, barrels, furnaces, and other block entities from being destroyed by addon damage by default.")
            .define("preserveInventoryBlockEntities", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_NEVER_PICKUP_SOIL = BUILDER
            .comment("Prevents tornado block pickup from turning grass, dirt, farmland, mud, and similar terrain into flying debris. Scouring can still convert the surface separately.")
            .define("neverPickupSoil", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_WIND_RESISTANCE = BUILDER
            .comment("Requires local sampled tornado windspeed to beat material resistance before a block can be grabbed or destroyed.")
            .define("windResistance", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_FLYING_BLOCK_IMPACT_DAMAGE = BUILDER
            .comment("Adds a small capped debris-impact damage pass near strong tornadoes without spawning real item spam.")
            .define("flyingBlockImpactDamage", true);
    public static final ModConfigSpec.BooleanValue DAMAGE_BLOCK_ENTITY_IMPACT_DAMAGE = BUILDER
            .comment("Allows debris-impact damage to affect non-inventory block entities. Inventory block entities are still preserved when preserveInventoryBlockEntities=true.")
            .define("blockEntityImpactDamage", false);
    public static final ModConfigSpec.BooleanValue DAMAGE_AFFECT_VALKYRIEN_SHIPS = BUILDER
            .comment("When false, skips tornado block pickup/scouring on Valkyrien Skies ship-managed blocks to avoid physics conflicts.")
            .define("affectValkyrienShips", false);
    /**
     * The default pickup ladder rises from 65 to 115, 145 and 200 mph for weak, wood, stone and
     * heavy blocks. The spec keeps each within 0–500 but does not enforce that order. The wood and
     * stone defaults equal windfield.stage1Mph and stage2Mph, yet editing one set leaves the other
     * unchanged.
     */
    public static final ModConfigSpec.DoubleValue DAMAGE_EF0_PICKUP_MPH = BUILDER
            .comment("Minimum wind for weak blocks such as plants and glass.")
            .defineInRange("ef0PickupMph", 65.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue DAMAGE_WOOD_PICKUP_MPH = BUILDER
            .comment("Minimum wind for wood, doors, fences, slabs, and similar house materials. Keeps EF0 tornadoes from shredding houses.")
            .defineInRange("woodPickupMph", 115.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue DAMAGE_STONE_PICKUP_MPH = BUILDER
            .comment("Minimum wind for logs, stone, brick, concrete, and sturdy structure blocks.")
            .defineInRange("stonePickupMph", 145.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue DAMAGE_HEAVY_PICKUP_MPH = BUILDER
            .comment("Minimum wind for heavy metal or very hard blocks that are not explicitly protected.")
            .defineInRange("heavyPickupMph", 200.0D, 0.0D, 500.0D);
    /**
     * The debarking thresholds default to 135 and 170 mph. The first falls between the wood and
     * stone pickup defaults, and the second between the stone and heavy ones.
     */
    public static final ModConfigSpec.DoubleValue DAMAGE_TREE_DEBARK_MPH = BUILDER
            .defineInRange("treeDebarkMph", 135.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue DAMAGE_HEAVY_TREE_DEBARK_MPH = BUILDER
            .defineInRange("heavyTreeDebarkMph", 170.0D, 0.0D, 500.0D);
    /**
     * The three scouring stages default to 6, 7 and 8 in ascending order. Each may be any integer
     * from 4 to 9, and the order between them is not enforced.
     */
    public static final ModConfigSpec.IntValue DAMAGE_LIGHT_SCOURING_STAGE = BUILDER
            .comment("Weather2 stage for light scouring. 5 is F1 / stage 1.")
            .defineInRange("lightScouringStage", 6, 4, 9);
    public static final ModConfigSpec.IntValue DAMAGE_MEDIUM_SCOURING_STAGE = BUILDER
            .defineInRange("mediumScouringStage", 7, 4, 9);
    public static final ModConfigSpec.IntValue DAMAGE_HEAVY_SCOURING_STAGE = BUILDER
            .defineInRange("heavyScouringStage", 8, 4, 9);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the windfield section. Its stage wind speeds are the reference values the rest of
        // the wind settings in this file line up with.
        BUILDER.push("windfield");
    }
    public static final ModConfigSpec.BooleanValue WINDFIELD_ENABLED = BUILDER
            .comment("Enables modified Rankine-style tornado wind sampling for gameplay systems.")
            .define("enabled", true);
    /**
     * Stage wind defaults climb from 75 to 115, 145, 180, 240 and 321 mph. The forming through
     * stage-3 keys cap at 400, stage 4 caps at 450 and stage 5 caps at 500, so only the top stages
     * can be pushed toward the 500 mph ceiling used by the pickup keys.
     */
    public static final ModConfigSpec.DoubleValue WINDFIELD_FORMING_MPH = BUILDER
            .defineInRange("formingMph", 75.0D, 0.0D, 400.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_STAGE1_MPH = BUILDER
            .defineInRange("stage1Mph", 115.0D, 0.0D, 400.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_STAGE2_MPH = BUILDER
            .defineInRange("stage2Mph", 145.0D, 0.0D, 400.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_STAGE3_MPH = BUILDER
            .defineInRange("stage3Mph", 180.0D, 0.0D, 400.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_STAGE4_MPH = BUILDER
            .defineInRange("stage4Mph", 240.0D, 0.0D, 450.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_STAGE5_MPH = BUILDER
            .defineInRange("stage5Mph", 321.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.BooleanValue WINDFIELD_DYNAMIC_WIND_SPEEDS = BUILDER
            .comment("Makes tornado max wind a smooth live value from Weather2 intensity, storm structure, global wind, width, and gust pulses instead of a fixed stage number.")
            .define("dynamicWindSpeeds", true);
    /**
     * The floor here is 0.01, ten times the 0.001 floor of the other smoothing keys in this file.
     */
    public static final ModConfigSpec.DoubleValue WINDFIELD_DYNAMIC_WIND_SMOOTHING = BUILDER
            .comment("Per-tick smoothing for live tornado wind speed. Higher values react faster.")
            .defineInRange("dynamicWindSmoothing", 0.16D, 0.01D, 1.0D);
    /**
     * Gustiness is capped at 0.5. The default of 0.13 is about a quarter of that cap.
     */
    public static final ModConfigSpec.DoubleValue WINDFIELD_DYNAMIC_GUSTINESS = BUILDER
            .comment("How much live max wind can pulse around its target from embedded gusts and subvortex surges.")
            .defineInRange("dynamicGustiness", 0.13D, 0.0D, 0.5D);
    /**
     * The radial inflow and vertical lift fractions may each go up to 2.0, so they can exceed the
     * sampled wind rather than only take a share of it.
     */
    public static final ModConfigSpec.DoubleValue WINDFIELD_RADIAL_INFLOW_FRACTION = BUILDER
            .defineInRange("radialInflowFraction", 0.36D, 0.0D, 2.0D);
    public static final ModConfigSpec.DoubleValue WINDFIELD_VERTICAL_LIFT_FRACTION = BUILDER
            .defineInRange("verticalLiftFraction", 0.22D, 0.0D, 2.0D);
    /**
     * A very small scale with an upper bound of 0.02, about 36 times the default of 0.00055. It
     * therefore needs many decimal places in the file.
     */
    public static final ModConfigSpec.DoubleValue WINDFIELD_ENTITY_PUSH_SCALE = BUILDER
            .comment("Converts sampled wind mph into small per-tick entity velocity changes.")
            .defineInRange("entityPushScale", 0.00055D, 0.0D, 0.02D);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("multi_vortex");
    }
    public static final ModConfigSpec.BooleanValue MULTIVORTEX_ENABLED = BUILDER
            .define("enabled", true);
    /**
     * The default of 10 is also the upper bound of the 0–10 range, so this count can be lowered
     * but not raised.
     */
    public static final ModConfigSpec.IntValue MULTIVORTEX_MAX_COUNT = BUILDER
            .defineInRange("maxCount", 10, 0, 10);
    public static final ModConfigSpec.IntValue MULTIVORTEX_MIN_STAGE = BUILDER
            .defineInRange("minStage", 6, 4, 9);
    public static final ModConfigSpec.DoubleValue MULTIVORTEX_EPISODE_CHANCE = BUILDER
            .comment("Base chance for a mature tornado to enter a multi-vortex episode on each attempt. Stage/intensity can raise this slightly, but episodes remain rare.")
            .defineInRange("episodeChance", 0.07D, 0.0D, 1.0D);
    /**
     * Attempt-interval defaults of 1400 and 3600 ticks are 70 and 180 seconds. Episode-length
     * defaults below, 240 and 760 ticks, are 12 and 38 seconds. Each key is checked only against
     * its own bounds.
     */
    public static final ModConfigSpec.IntValue MULTIVORTEX_MIN_ATTEMPT_INTERVAL_TICKS = BUILDER
            .defineInRange("minAttemptIntervalTicks", 1400, 20, 24000);
    public static final ModConfigSpec.IntValue MULTIVORTEX_MAX_ATTEMPT_INTERVAL_TICKS = BUILDER
            .defineInRange("maxAttemptIntervalTicks", 3600, 20, 24000);
    public static final ModConfigSpec.IntValue MULTIVORTEX_MIN_EPISODE_TICKS = BUILDER
            .defineInRange("minEpisodeTicks", 240, 20, 12000);
    public static final ModConfigSpec.IntValue MULTIVORTEX_MAX_EPISODE_TICKS = BUILDER
            .defineInRange("maxEpisodeTicks", 760, 20, 12000);
    /**
     * The floor is 1.0, so the configured multiplier itself can never be below one. The default of
     * 1.35 adds 35 percent on whatever it scales.
     */
    public static final ModConfigSpec.DoubleValue MULTIVORTEX_DAMAGE_MULTIPLIER = BUILDER
            .defineInRange("damageMultiplier", 1.35D, 1.0D, 5.0D);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("horizontal_vortices");
    }
    public static final ModConfigSpec.BooleanValue HORIZONTAL_VORTICES_ENABLED = BUILDER
            .comment("Adds short horizontal vortex tubes around the tornado base and RFD-side outer circulation.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue HORIZONTAL_VORTICES_MAX_COUNT = BUILDER
            .defineInRange("maxCount", 4, 0, 10);
    public static final ModConfigSpec.IntValue HORIZONTAL_VORTICES_MIN_STAGE = BUILDER
            .defineInRange("minStage", 5, 4, 9);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the merging section, which is separate from supercell_merging further down. Each
        // section has its own scan and overlap timings.
        BUILDER.push("merging");
    }
    public static final ModConfigSpec.BooleanValue MERGING_ENABLED = BUILDER
            .define("enabled", true);
    /**
     * A 20-tick default is a scan every second. The merge overlap of 40 ticks is 2 seconds, and
     * the orbit time of 80 ticks is 4 seconds; the orbit time may also be 0.
     */
    public static final ModConfigSpec.IntValue MERGE_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("mergeScanIntervalTicks", 20, 5, 1200);
    public static final ModConfigSpec.IntValue MERGE_OVERLAP_TICKS = BUILDER
            .defineInRange("mergeOverlapTicks", 40, 1, 1200);
    public static final ModConfigSpec.BooleanValue MERGE_ABSORB_WEAKER = BUILDER
            .define("mergeAbsorbWeaker", true);
    public static final ModConfigSpec.BooleanValue MERGE_ORBIT_BEFORE_ABSORB = BUILDER
            .comment("Makes merging tornadoes/supercells orbit or curve around a shared center before the weaker circulation is absorbed.")
            .define("orbitBeforeAbsorb", true);
    public static final ModConfigSpec.IntValue MERGE_ORBIT_TICKS = BUILDER
            .defineInRange("orbitTicks", 80, 0, 1200);
    public static final ModConfigSpec.DoubleValue MERGE_ORBIT_STRENGTH = BUILDER
            .defineInRange("orbitStrength", 0.22D, 0.0D, 2.0D);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("supercell_merging");
    }
    public static final ModConfigSpec.BooleanValue SUPERCELL_MERGING_ENABLED = BUILDER
            .comment("Merges severe Weather2 thunderstorm/supercell cells server-side using soft dissipation for the absorbed storm.")
            .define("enabled", true);
    /**
     * Accepts 0–9, unlike most stage keys here, which start at 4.
     */
    public static final ModConfigSpec.IntValue SUPERCELL_MERGE_MIN_INTENSITY_STAGE = BUILDER
            .comment("Minimum Weather2 intensity stage eligible for supercell merging. Default 1 matches Weather2 thunder stage.")
            .defineInRange("minIntensityStage", 1, 0, 9);
    public static final ModConfigSpec.IntValue SUPERCELL_MERGE_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("scanIntervalTicks", 20, 5, 1200);
    public static final ModConfigSpec.IntValue SUPERCELL_MERGE_OVERLAP_TICKS = BUILDER
            .defineInRange("overlapTicks", 60, 1, 1200);
    /**
     * The distance multiplier (0.65) and the absolute distance ceiling (220 blocks, range 16–2048)
     * are separate keys.
     */
    public static final ModConfigSpec.DoubleValue SUPERCELL_MERGE_DISTANCE_MULTIPLIER = BUILDER
            .defineInRange("mergeDistanceMultiplier", 0.65D, 0.05D, 4.0D);
    public static final ModConfigSpec.DoubleValue SUPERCELL_MERGE_MAX_DISTANCE_BLOCKS = BUILDER
            .defineInRange("maxMergeDistanceBlocks", 220.0D, 16.0D, 2048.0D);
    public static final ModConfigSpec.DoubleValue SUPERCELL_MERGE_INTENSITY_PULSE = BUILDER
            .defineInRange("intensityPulse", 0.35D, 0.0D, 1.0D);
    /**
     * A fraction between 0 and 1 that defaults to 0.30. The intensity pulse above is bounded the
     * same way and defaults to 0.35.
     */
    public static final ModConfigSpec.DoubleValue SUPERCELL_MERGE_MOTION_ABSORB_FRACTION = BUILDER
            .defineInRange("motionAbsorbFraction", 0.30D, 0.0D, 1.0D);
    public static final ModConfigSpec.BooleanValue SUPERCELL_MERGE_SOFT_DISSIPATE_ABSORBED = BUILDER
            .define("softDissipateAbsorbed", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_MERGE_HARD_REMOVE_ABSORBED = BUILDER
            .comment("Unsafe fallback for debugging only. Default false avoids Weather2 removal/sync crashes.")
            .define("hardRemoveAbsorbed", false);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the supercell_structure section. It mixes switches for visuals, radar and
        // windfield with particle budgets and wall-cloud geometry.
        BUILDER.push("supercell_structure");
    }
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_ENABLED = BUILDER
            .comment("Adds organized supercell structure to severe Weather2 land storms: updraft, wall cloud, anvil, FFD/RFD, inflow, and radar structure.")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_CLIENT_VISUALS = BUILDER
            .define("clientVisuals", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_RADAR = BUILDER
            .define("radarStructure", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WINDFIELD_INFLUENCE = BUILDER
            .comment("Lets supercell inflow, forward-flank downdraft, and rear-flank downdraft affect anemometers and radar velocity.")
            .define("windfieldInfluence", true);
    /**
     * The default render range of 900 blocks matches alerts.rangeBlocks and
     * tornado_immersion.renderRangeBlocks, but each is its own key.
     */
    public static final ModConfigSpec.IntValue SUPERCELL_STRUCTURE_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("renderRangeBlocks", 900, 64, 4096);
    public static final ModConfigSpec.IntValue SUPERCELL_STRUCTURE_MAX_PARTICLES_PER_TICK = BUILDER
            .defineInRange("maxStructureParticlesPerTick", 70, 0, 800);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_ANVIL_PARTICLES = BUILDER
            .define("anvilParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WALL_CLOUD_PARTICLES = BUILDER
            .define("wallCloudParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WALL_CLOUD_LOWERING = BUILDER
            .comment("Adds a persistent lowered rotating wall cloud under the supercell rain-free updraft base.")
            .define("wallCloudLowering", true);
    public static final ModConfigSpec.DoubleValue SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_MESOCYCLONE_STRENGTH = BUILDER
            .comment("Minimum mesocyclone strength before wall-cloud lowering can organize.")
            .defineInRange("wallCloudMinMesocycloneStrength", 0.45D, 0.0D, 1.0D);
    /**
     * The default of 200 ticks is 10 seconds. The upper bound of 24000 ticks is one full Minecraft
     * day of 20 minutes.
     */
    public static final ModConfigSpec.IntValue SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_PERSISTENCE_TICKS = BUILDER
            .comment("Ticks a rotating wall cloud must persist before it modestly boosts radar/SPC tornado potential.")
            .defineInRange("wallCloudMinPersistenceTicks", 200, 0, 24000);
    /**
     * Wall-cloud geometry bounds: a diameter of 24–1024 blocks (default 240) and a lowering depth
     * of 0–192 blocks (default 42).
     */
    public static final ModConfigSpec.IntValue SUPERCELL_STRUCTURE_WALL_CLOUD_MAX_DIAMETER_BLOCKS = BUILDER
            .comment("Maximum visual wall-cloud lowering diameter in blocks.")
            .defineInRange("wallCloudMaxDiameterBlocks", 240, 24, 1024);
    public static final ModConfigSpec.IntValue SUPERCELL_STRUCTURE_WALL_CLOUD_MAX_LOWERING_BLOCKS = BUILDER
            .comment("Maximum visual lowering depth below the rain-free base in blocks.")
            .defineInRange("wallCloudMaxLoweringBlocks", 42, 0, 192);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WALL_CLOUD_ROTATION_PARTICLES = BUILDER
            .comment("Adds rotating ragged cloud tags around organized wall clouds.")
            .define("wallCloudRotationParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WALL_CLOUD_SCUD_FEED_PARTICLES = BUILDER
            .comment("Adds upward scud/fractus feeding into the wall cloud from the inflow side.")
            .define("wallCloudScudFeedParticles", false);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_WALL_CLOUD_RISK_BOOST = BUILDER
            .comment("Lets persistent rotating wall clouds modestly increase SPC/radar tornado potential without triggering TOR warnings by themselves.")
            .define("wallCloudRiskBoost", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_GUST_FRONT_PARTICLES = BUILDER
            .define("gustFrontParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_FLANKING_LINE_PARTICLES = BUILDER
            .define("flankingLineParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_VIRGA_MAMMATUS_PARTICLES = BUILDER
            .define("virgaMammatusParticles", true);
    public static final ModConfigSpec.BooleanValue SUPERCELL_STRUCTURE_RFD_STRAIGHT_LINE_WIND = BUILDER
            .comment("Optional entity-push hook for severe rear-flank/forward-flank outflow. Off by default; anemometers still read the wind when windfieldInfluence=true.")
            .define("rfdStraightLineWind", false);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the radar section. Its range default of 1024 equals multiplayer.syncRangeBlocks,
        // and its update interval of 20 ticks is once per second.
        BUILDER.push("radar");
    }
    public static final ModConfigSpec.BooleanValue RADAR_ENABLED = BUILDER
            .define("enabled", true);
    public static final ModConfigSpec.IntValue RADAR_RANGE_BLOCKS = BUILDER
            .defineInRange("rangeBlocks", 1024, 64, 8192);
    public static final ModConfigSpec.IntValue RADAR_UPDATE_INTERVAL_TICKS = BUILDER
            .defineInRange("updateIntervalTicks", 20, 5, 1200);
    public static final ModConfigSpec.BooleanValue RADAR_WORLD_PANEL_ENABLED = BUILDER
            .comment("Uses an in-world animated radar panel instead of opening a GUI.")
            .define("worldPanel", true);
    public static final ModConfigSpec.BooleanValue RADAR_STABLE_NORTH_UP = BUILDER
            .comment("Keeps the radar map north-up and stable; only storm returns move.")
            .define("stableNorthUp", true);
    public static final ModConfigSpec.BooleanValue RADAR_CONFIRMED_CIRCULATION_MARKER = BUILDER
            .comment("Draws confirmed tornado/satellite/landspout circulations at server-authoritative positions.")
            .define("confirmedCirculationMarker", true);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("daily_spc_outlook");
    }
    public static final ModConfigSpec.BooleanValue DAILY_SPC_OUTLOOK_ENABLED = BUILDER
            .comment("Calculates a fictional daily SPC-style thermodynamic outlook each game morning. It only gates new storm spawning, not active tornado width/lifecycle.")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue DAILY_SPC_SERENE_SEASONS_THERMODYNAMICS = BUILDER
            .comment("If Serene Seasons is installed, use its season/sub-season as a read-only thermodynamic modifier.")
            .define("sereneSeasonsThermodynamics", true);
    /**
     * This scale may go as high as 8 and as low as 0.
     */
    public static final ModConfigSpec.DoubleValue DAILY_SPC_SPAWN_MULTIPLIER_SCALE = BUILDER
            .comment("Global scale for daily SPC spawn multipliers before an event initializes.")
            .defineInRange("spawnMultiplierScale", 1.0D, 0.0D, 8.0D);
    /**
     * Unlike the spawn scale above, this scale has a floor of 0.2, so it can never be set to zero.
     */
    public static final ModConfigSpec.DoubleValue DAILY_SPC_ROTATION_THRESHOLD_SCALE = BUILDER
            .comment("Global scale for parent rotation threshold gating. This never mutates active tornado physics.")
            .defineInRange("rotationThresholdScale", 1.0D, 0.2D, 2.0D);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the surveys section, whose tick settings set how long and how recently track
        // points count.
        BUILDER.push("surveys");
    }
    public static final ModConfigSpec.BooleanValue SURVEYS_ENABLED = BUILDER
            .comment("Enables persistent in-game tornado tracks and automatic fictional EF-style damage surveys.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue SURVEY_RADIUS_BLOCKS = BUILDER
            .defineInRange("radiusBlocks", 96, 16, 512);
    public static final ModConfigSpec.IntValue SURVEY_TRACK_RECORD_INTERVAL_TICKS = BUILDER
            .defineInRange("trackRecordIntervalTicks", 20, 5, 1200);
    /**
     * The default of 72000 ticks is one hour. The range runs from 1 minute (1200) to 4 hours
     * (288000).
     */
    public static final ModConfigSpec.IntValue SURVEY_MAX_TRACK_AGE_TICKS = BUILDER
            .defineInRange("maxTrackAgeTicks", 72000, 1200, 288000);
    /**
     * The default window of 9600 ticks is 8 minutes. Its 72000-tick upper bound equals the default
     * maximum track age above, but the two keys are checked separately.
     */
    public static final ModConfigSpec.IntValue SURVEY_RECENT_TRACK_WINDOW_TICKS = BUILDER
            .comment("Only tracks with points inside this recent window can be selected by the Damage Surveyor. Keeps old tornadoes out of new surveys.")
            .defineInRange("recentTrackWindowTicks", 9600, 200, 72000);
    public static final ModConfigSpec.IntValue SURVEY_TRACK_CONTEXT_BLOCKS = BUILDER
            .comment("Track map only sends/draws recent points near the survey area instead of the full lifetime path.")
            .defineInRange("trackContextBlocks", 360, 64, 4096);
    public static final ModConfigSpec.BooleanValue SURVEY_OPEN_GUI_ON_SURVEY = BUILDER
            .define("openGuiOnSurvey", true);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the alerts section, with its three range keys plus lead time and cooldown.
        BUILDER.push("alerts");
    }
    public static final ModConfigSpec.BooleanValue ALERTS_ENABLED = BUILDER
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue ALERTS_STRUCTURED_PRODUCTS = BUILDER
            .define("structuredProducts", true);
    public static final ModConfigSpec.BooleanValue ALERTS_TORNADO_EMERGENCY = BUILDER
            .define("tornadoEmergency", true);
    public static final ModConfigSpec.BooleanValue ALERTS_SAFE_FAUX_TONES_ONLY = BUILDER
            .comment("Never plays real or simulated EAS/SAME/WEA tones; only custom vanilla-style faux tones.")
            .define("safeFauxTonesOnly", true);
    public static final ModConfigSpec.BooleanValue ALERTS_FAUX_SOUND = BUILDER
            .comment("Uses vanilla note/bell sounds for fictional in-game alerts.")
            .define("fauxSound", true);
    /**
     * The default ranges are 900 blocks general, 1400 for watches and 900 for warnings. Each is
     * bounded to 64–8192 separately.
     */
    public static final ModConfigSpec.IntValue ALERT_RANGE_BLOCKS = BUILDER
            .defineInRange("rangeBlocks", 900, 64, 8192);
    public static final ModConfigSpec.IntValue ALERT_WATCH_RANGE_BLOCKS = BUILDER
            .defineInRange("watchRangeBlocks", 1400, 64, 8192);
    public static final ModConfigSpec.IntValue ALERT_WARNING_RANGE_BLOCKS = BUILDER
            .defineInRange("warningRangeBlocks", 900, 64, 8192);
    /**
     * A 600-tick lead is 30 seconds. The cooldown below defaults to 900 ticks, which is 45
     * seconds, and may reach 36000 ticks, which is 30 minutes.
     */
    public static final ModConfigSpec.IntValue ALERT_WARNING_PATH_LEAD_TICKS = BUILDER
            .defineInRange("warningPathLeadTicks", 600, 0, 24000);
    public static final ModConfigSpec.IntValue ALERT_COOLDOWN_TICKS = BUILDER
            .defineInRange("cooldownTicks", 900, 20, 36000);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the storm_types section, which holds the on/off switches first, then the per-type
        // spawn chances and caps.
        BUILDER.push("storm_types");
    }
    public static final ModConfigSpec.BooleanValue WATERSPOUTS_ENABLED = BUILDER
            .define("waterspouts", true);

    public static final ModConfigSpec.BooleanValue FAIR_WEATHER_WATERSPOUTS_ENABLED = BUILDER
            .comment("Spawns addon-owned fair-weather waterspout vortices over water near developing Weather2 showers/thunderstorms.")
            .define("fairWeatherWaterspouts", true);

    /**
     * Cyclones and hurricanes default to off, while the other vortex types in this block default
     * to on.
     */
    public static final ModConfigSpec.BooleanValue CYCLONES_ENABLED = BUILDER
            .define("cyclones", false);
    public static final ModConfigSpec.BooleanValue HURRICANES_ENABLED = BUILDER
            .comment("Allows addon-derived broad maritime hurricane phenomena in late-summer/early-autumn thermodynamic windows.")
            .define("hurricanes", false);
    public static final ModConfigSpec.BooleanValue LANDSPOUTS_ENABLED = BUILDER
            .comment("Spawns addon-owned non-supercell landspout vortices near developing Weather2 thunderstorms over land.")
            .define("landspouts", true);

    public static final ModConfigSpec.BooleanValue DUST_DEVILS_ENABLED = BUILDER
            .comment("Spawns small fair-weather dust devils on clear, dry, hot terrain.")
            .define("dustDevils", true);

    public static final ModConfigSpec.BooleanValue GUSTNADOES_ENABLED = BUILDER
            .comment("Spawns brief shallow vortices along thunderstorm and squall-line outflow boundaries.")
            .define("gustnadoes", true);
    public static final ModConfigSpec.BooleanValue FLOATER_TORNADOES_ENABLED = BUILDER
            .comment("Allows rare Weather2 tornadoes to lock into a floater morphology tag that keeps the funnel visually detached from the ground.")
            .define("floaterTornadoes", true);

    public static final ModConfigSpec.BooleanValue SNOW_DEVILS_ENABLED = BUILDER
            .comment("Spawns very rare fair-weather snow devils over cold snow or ice surfaces.")
            .define("snowDevils", true);

    public static final ModConfigSpec.BooleanValue WILDFIRES_ENABLED = BUILDER
            .comment("Reserved fire-weather setting. Fire weather is currently disabled by the server runtime.")
            .define("wildfires", false);
    public static final ModConfigSpec.BooleanValue FIRE_WHIRLS_ENABLED = BUILDER
            .comment("Reserved fire-weather setting. Fire weather is currently disabled by the server runtime.")
            .define("fireWhirls", false);
    public static final ModConfigSpec.BooleanValue FLAMMAGENITUS_CLOUDS_ENABLED = BUILDER
            .comment("Reserved fire-weather setting. Fire weather is currently disabled by the server runtime.")
            .define("flammagenitusClouds", false);
    public static final ModConfigSpec.BooleanValue FIRE_WEATHER_RISK_ENABLED = BUILDER
            .comment("Reserved fire-weather setting. Fire weather is currently disabled by the server runtime.")
            .define("fireWeatherRisk", false);

    /**
     * Spawn chances are probabilities within 0–1. The landspout default of 0.018 is smaller than
     * the waterspout default of 0.024.
     */
    public static final ModConfigSpec.DoubleValue LANDSPOUT_SPAWN_CHANCE = BUILDER
            .defineInRange("landspoutSpawnChance", 0.018D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue WATERSPOUT_SPAWN_CHANCE = BUILDER
            .defineInRange("waterspoutSpawnChance", 0.024D, 0.0D, 1.0D);

    public static final ModConfigSpec.DoubleValue DUST_DEVIL_SPAWN_CHANCE = BUILDER
            .defineInRange("dustDevilSpawnChance", 0.010D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue GUSTNADO_SPAWN_CHANCE = BUILDER
            .defineInRange("gustnadoSpawnChance", 0.016D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue HURRICANE_SPAWN_CHANCE = BUILDER
            .defineInRange("hurricaneSpawnChance", 0.006D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue FLOATER_TORNADO_SPAWN_CHANCE = BUILDER
            .comment("Per-retarget chance for an eligible Weather2 tornado to become floater-tagged. This no longer creates addon-owned /ewd events.")
            .defineInRange("floaterTornadoSpawnChance", 0.006D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue SNOW_DEVIL_SPAWN_CHANCE = BUILDER
            .defineInRange("snowDevilSpawnChance", 0.003D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue WILDFIRE_SPAWN_CHANCE = BUILDER
            .comment("Per-player fire-weather spawn chance before SPC multipliers. Runtime caps this so wildfires stay rare even with old configs.")
            .defineInRange("wildfireSpawnChance", 0.0012D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue FIRE_WHIRL_SPAWN_CHANCE = BUILDER
            .defineInRange("fireWhirlSpawnChance", 0.012D, 0.0D, 1.0D);
    /**
     * Accepts 0–4 concurrent hurricanes. The default is 1.
     */
    public static final ModConfigSpec.IntValue HURRICANE_MAX_ACTIVE = BUILDER
            .defineInRange("maxActiveHurricanes", 1, 0, 4);
    public static final ModConfigSpec.BooleanValue ANTI_CYCLONIC_TORNADOES_ENABLED = BUILDER
            .comment("Allows rare anti-cyclonic Weather2 tornadoes. The addon flips Weather2 StormObject.spinSpeed negative for these tornadoes.")
            .define("antiCyclonicTornadoes", true);
    public static final ModConfigSpec.DoubleValue ANTI_CYCLONIC_TORNADO_CHANCE = BUILDER
            .comment("Chance that a newly assigned natural Weather2 tornado rotates anti-cyclonically. Rare by default.")
            .defineInRange("antiCyclonicTornadoChance", 0.035D, 0.0D, 1.0D);
    public static final ModConfigSpec.BooleanValue ANTI_CYCLONIC_INVERT_WEATHER2_SPIN = BUILDER
            .comment("Uses Weather2's own spinSpeed field so Weather2 particles/funnel visuals rotate the opposite way.")
            .define("antiCyclonicInvertWeather2Spin", true);

    /**
     * A count from 0 to 64 that defaults to 8.
     */
    public static final ModConfigSpec.IntValue MAX_ADDON_VORTICES = BUILDER
            .defineInRange("maxAddonVortices", 8, 0, 64);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the satellite_tornadoes section, which configures at most one satellite per
        // parent.
        BUILDER.push("satellite_tornadoes");
    }
    public static final ModConfigSpec.BooleanValue SATELLITE_TORNADOES_ENABLED = BUILDER
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue SATELLITE_TORNADOES_REAL_CIRCULATION = BUILDER
            .comment("Models satellite tornadoes as addon-owned circulations with their own position, motion, windfield, and damage.")
            .define("realCirculation", true);
    /**
     * Because the range is 0–1, only two values pass validation: 0 or 1.
     */
    public static final ModConfigSpec.IntValue SATELLITE_TORNADOES_MAX_ACTIVE = BUILDER
            .comment("Maximum active satellite tornadoes per parent tornado. Hard-capped to one in runtime so satellites stay rare and readable.")
            .defineInRange("maxActive", 1, 0, 1);
    public static final ModConfigSpec.IntValue SATELLITE_TORNADOES_MIN_PARENT_STAGE = BUILDER
            .defineInRange("minParentStage", 5, 4, 9);
    public static final ModConfigSpec.DoubleValue SATELLITE_TORNADOES_MAX_WIND_FRACTION = BUILDER
            .defineInRange("maxWindFraction", 0.60D, 0.05D, 1.0D);
    public static final ModConfigSpec.DoubleValue SATELLITE_TORNADOES_SPAWN_CHANCE = BUILDER
            .comment("Per-attempt satellite tornado chance. Runtime also caps this to a rare maximum for existing configs.")
            .defineInRange("spawnChance", 0.045D, 0.0D, 1.0D);
    /**
     * The default of 6 blocks per tick is one third of the 18-block default in
     * damage.maxBlocksPerStormPerTick, and the upper bound here is 128.
     */
    public static final ModConfigSpec.IntValue SATELLITE_TORNADOES_DAMAGE_BLOCKS_PER_TICK = BUILDER
            .defineInRange("damageBlocksPerTick", 6, 0, 128);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("winter");
    }
    public static final ModConfigSpec.BooleanValue WINTER_ALERTS_ENABLED = BUILDER
            .define("alerts", true);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the squall_lines section.
        BUILDER.push("squall_lines");
    }
    public static final ModConfigSpec.BooleanValue SQUALL_LINES_ENABLED = BUILDER
            .comment("Builds a continuous Weather2-seeded gust-front / shelf-cloud boundary with straight-line wind hazards.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue SQUALL_LINE_MIN_CELLS = BUILDER
            .defineInRange("minCells", 3, 2, 16);
    public static final ModConfigSpec.IntValue SQUALL_LINE_MAX_THICKNESS_BLOCKS = BUILDER
            .defineInRange("maxThicknessBlocks", 220, 40, 1200);
    /**
     * 72000 ticks is one real hour and 2160000 ticks is 30 hours. The default sits at the upper
     * bound, so the cap can only be lowered.
     */
    public static final ModConfigSpec.IntValue SQUALL_LINE_MAX_AGE_TICKS = BUILDER
            .comment("Upper cap for organized squall-line lifetime. Common lines roll 3-8 real hours; exceptional lines can persist 12-30 real hours before this cap.")
            .defineInRange("maxAgeTicks", 2160000, 72000, 2160000);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the flooding section.
        BUILDER.push("flooding");
    }
    public static final ModConfigSpec.BooleanValue FLOODING_ENABLED = BUILDER
            .comment("Places capped shallow water in low terrain under heavy Weather2 rain cores, squall lines, and hurricanes.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue FLOODING_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("scanIntervalTicks", 20, 5, 600);
    public static final ModConfigSpec.IntValue FLOODING_MAX_BLOCKS_PER_TICK = BUILDER
            .defineInRange("maxBlocksPerTick", 12, 0, 256);
    public static final ModConfigSpec.IntValue FLOODING_RANGE_BLOCKS = BUILDER
            .defineInRange("rangeBlocks", 360, 32, 2048);
    /**
     * The rain threshold may reach 2.0, above 1, so the derived rain intensity compared against it
     * is not limited to a 0–1 scale. Flood depth below is limited to 1–4 blocks.
     */
    public static final ModConfigSpec.DoubleValue FLOODING_RAIN_THRESHOLD = BUILDER
            .comment("Minimum derived rain intensity before flood water is allowed to accumulate.")
            .defineInRange("rainThreshold", 0.62D, 0.0D, 2.0D);
    public static final ModConfigSpec.IntValue FLOODING_MAX_DEPTH_BLOCKS = BUILDER
            .comment("Maximum shallow flood depth the addon will create at one surface column.")
            .defineInRange("maxDepthBlocks", 1, 1, 4);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("anemometer");
    }
    public static final ModConfigSpec.BooleanValue ANEMOMETER_ENABLED = BUILDER
            .define("enabled", true);
    static {
        BUILDER.pop();
    }

    static {
        // Opens inflow_jets, one of the few sections whose main switch defaults to false.
        BUILDER.push("inflow_jets");
    }
    public static final ModConfigSpec.BooleanValue INFLOW_JETS_ENABLED = BUILDER
            .define("enabled", false);
    public static final ModConfigSpec.IntValue INFLOW_JET_LENGTH_BLOCKS = BUILDER
            .defineInRange("lengthBlocks", 100, 10, 512);
    public static final ModConfigSpec.IntValue INFLOW_JET_PARTICLES_PER_TICK = BUILDER
            .defineInRange("particlesPerTick", 5, 0, 80);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the visuals section, which covers sky tint, debris particles and foliage sway.
        BUILDER.push("visuals");
    }
    public static final ModConfigSpec.BooleanValue VISUALS_ENABLED = BUILDER
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue EXTENDED_RENDERING_ENABLED = BUILDER
            .comment("Uses Weather2/ExtendedRenderer EntityRotFX particles for addon storm visuals. Disable only if a renderer or shader pack conflicts.")
            .define("extendedRendering", true);

    /**
     * The tint strength may go up to 1.5. The sky update minimum below of 4 ticks is 0.2 seconds.
     */
    public static final ModConfigSpec.DoubleValue SEVERE_SKY_TINT_STRENGTH = BUILDER
            .defineInRange("severeSkyTintStrength", 0.80D, 0.0D, 1.5D);
    public static final ModConfigSpec.BooleanValue CLEAR_INTERVALS_ENABLED = BUILDER
            .define("clearIntervals", true);
    public static final ModConfigSpec.DoubleValue CLEAR_INTERVAL_RAIN_REDUCTION = BUILDER
            .defineInRange("clearIntervalRainReduction", 0.03D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue SKY_SMOOTHING = BUILDER
            .defineInRange("skySmoothing", 0.04D, 0.001D, 1.0D);
    public static final ModConfigSpec.IntValue MIN_SKY_UPDATE_TICKS = BUILDER
            .defineInRange("minSkyUpdateTicks", 4, 1, 200);
    public static final ModConfigSpec.BooleanValue STICK_DEBRIS_ENABLED = BUILDER
            .comment("Spawns visual-only stick item particles in tornadoes, sub-vortices, satellites, landspouts, dust devils, waterspouts, and squall-line winds.")
            .define("stickDebris", true);
    public static final ModConfigSpec.IntValue STICK_DEBRIS_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("stickDebrisRenderRangeBlocks", 512, 32, 4096);
    public static final ModConfigSpec.IntValue MAX_STICK_DEBRIS_PER_TICK = BUILDER
            .defineInRange("maxStickDebrisPerTick", 80, 0, 1000);
    /**
     * Stick densities are fractions from 0 to 1. The waterspout default of 0.10 is the lowest, and
     * the defaults for sub-vortices and dust devils, both 0.55, are the highest.
     */
    public static final ModConfigSpec.DoubleValue SUB_VORTEX_STICK_DENSITY = BUILDER
            .defineInRange("subVortexStickDensity", 0.55D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue LANDSPOUT_STICK_DENSITY = BUILDER
            .defineInRange("landspoutStickDensity", 0.42D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue DUST_DEVIL_STICK_DENSITY = BUILDER
            .defineInRange("dustDevilStickDensity", 0.55D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue WATERSPOUT_STICK_DENSITY = BUILDER
            .defineInRange("waterspoutStickDensity", 0.10D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue SQUALL_LINE_STICK_DENSITY = BUILDER
            .defineInRange("squallLineStickDensity", 0.12D, 0.0D, 1.0D);

    public static final ModConfigSpec.BooleanValue TORNADO_DEBRIS_CLOUD_ENABLED = BUILDER
            .comment("Spawns a visual-only dark-brown Weather2 cloud256 debris cloud around tornado ground circulations.")
            .define("tornadoDebrisCloud", true);
    public static final ModConfigSpec.IntValue TORNADO_DEBRIS_CLOUD_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("tornadoDebrisCloudRenderRangeBlocks", 640, 32, 4096);
    public static final ModConfigSpec.IntValue TORNADO_DEBRIS_CLOUD_MAX_PARTICLES_PER_TICK = BUILDER
            .defineInRange("maxTornadoDebrisCloudParticlesPerTick", 500, 0, 1200);
    /**
     * Unlike the stick densities, this density may go up to 2.0, and its default of 1.35 is
     * already above 1.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_DEBRIS_CLOUD_DENSITY = BUILDER
            .defineInRange("tornadoDebrisCloudDensity", 1.35D, 0.0D, 2.0D);

    public static final ModConfigSpec.BooleanValue FOLIAGE_WIND_SHADER = BUILDER
            .comment("Uses cutout terrain vertex shaders to sway leaves and grass from local Weather2 storm wind. Client-side visual only.")
            .define("foliageWindShader", true);
    public static final ModConfigSpec.BooleanValue FOLIAGE_WIND_USE_PHYSICS_MOD = BUILDER
            .comment("When Physics Mod is installed, samples its local weather wind domain and skips blocks Physics Mod already simulates.")
            .define("foliageWindUsePhysicsMod", true);
    public static final ModConfigSpec.BooleanValue FOLIAGE_WIND_LEAVES = BUILDER
            .define("foliageWindLeaves", true);
    public static final ModConfigSpec.BooleanValue FOLIAGE_WIND_GRASS = BUILDER
            .define("foliageWindGrass", true);
    /**
     * Foliage sway bounds: 384 blocks of range, at most 0.18 blocks of offset, and a thrash point
     * of 95 mph. The thrash point has a floor of 1 mph, not 0.
     */
    public static final ModConfigSpec.IntValue FOLIAGE_WIND_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("foliageWindRenderRangeBlocks", 384, 32, 4096);
    public static final ModConfigSpec.DoubleValue FOLIAGE_WIND_MAX_OFFSET_BLOCKS = BUILDER
            .defineInRange("foliageWindMaxOffsetBlocks", 0.18D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue FOLIAGE_WIND_THRASH_MPH = BUILDER
            .defineInRange("foliageWindThrashMph", 95.0D, 1.0D, 500.0D);
    public static final ModConfigSpec.DoubleValue FOLIAGE_WIND_SMOOTHING = BUILDER
            .defineInRange("foliageWindSmoothing", 0.12D, 0.001D, 1.0D);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the thunder section.
        BUILDER.push("thunder");
    }
    public static final ModConfigSpec.BooleanValue IMMERSIVE_THUNDER_ENABLED = BUILDER
            .define("immersiveThunder", true);
    /**
     * At 5 seconds per mile, one mile is 100 ticks of delay. The 700-tick cap below is 35 seconds,
     * which the default rate reaches at 7 miles.
     */
    public static final ModConfigSpec.DoubleValue THUNDER_SECONDS_PER_MILE = BUILDER
            .defineInRange("secondsPerMile", 5.0D, 0.0D, 20.0D);
    public static final ModConfigSpec.IntValue THUNDER_MAX_DELAY_TICKS = BUILDER
            .defineInRange("maxDelayTicks", 700, 0, 2400);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the tornado_immersion section, which holds client-side effect switches followed by
        // their strengths and ranges.
        BUILDER.push("tornado_immersion");
    }
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_ENABLED = BUILDER
            .comment("Adds client-side tornado dread effects tied to real circulation distance and windfield strength.")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_ROAR_SOUND = BUILDER
            .comment("Loops a low tornado roar near active tornado circulations. Uses custom CC0 audio with vanilla fallback accents.")
            .define("roarSound", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_CAMERA_RUMBLE = BUILDER
            .comment("Adds subtle wind-pressure camera rumble near dangerous tornado windfields.")
            .define("cameraRumble", true);
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_MAX_CAMERA_ROLL_DEGREES = BUILDER
            .defineInRange("maxCameraRollDegrees", 1.35D, 0.0D, 12.0D);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_FOV_PRESSURE = BUILDER
            .comment("Slightly narrows/pressurizes FOV near the tornado core.")
            .define("fovPressure", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_FOG_PRESSURE = BUILDER
            .comment("Darkens and tightens fog near violent or close tornado circulations.")
            .define("fogPressure", true);
    public static final ModConfigSpec.BooleanValue MORNING_FOG_ENABLED = BUILDER
            .comment("Adds cool, client-side morning fog around dawn, stronger near wet ground and water.")
            .define("morningFog", true);
    public static final ModConfigSpec.DoubleValue MORNING_FOG_DENSITY = BUILDER
            .comment("Scales morning fog thickness without affecting tornado-pressure fog.")
            .defineInRange("morningFogDensity", 0.62D, 0.0D, 1.0D);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_CLOSE_DEBRIS = BUILDER
            .comment("Adds extra visual-only near-ground dust near the tornado core. Off by default because Weather2 already renders tornado debris.")
            .define("closeDebris", false);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_INSIDE_CORE_EFFECTS = BUILDER
            .comment("Enables extra client-only effects when the player is inside a tornado damage path/core.")
            .define("insideCoreEffects", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_INFLOW_SHADER_OVERLAY = BUILDER
            .comment("Draws a shader-style screen overlay with inflow streaks, dust veil, and tornado-eye ring when inside the tornado.")
            .define("inflowShaderOverlay", false);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_EYE_EFFECT = BUILDER
            .comment("Adds a brief calm hollow visual/audio pocket in the innermost tornado core.")
            .define("eyeEffect", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_BLOWOUT_AUDIO = BUILDER
            .comment("Saturates and wobbles tornado roar audio near/inside the core.")
            .define("blowoutAudio", true);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_INTENSE_EF3_EFFECTS = BUILDER
            .comment("Adds an extra roar and camera-pressure layer only when the sampled tornado wind reaches EF3 strength.")
            .define("intenseEf3Effects", true);
    /**
     * This 136 mph threshold is a separate key from the windfield stage speeds, so editing those
     * stages leaves it unchanged.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_EF3_WIND_THRESHOLD_MPH = BUILDER
            .defineInRange("ef3WindThresholdMph", 136.0D, 0.0D, 500.0D);
    /**
     * The roar and camera multipliers have a floor of 1.0, so they cannot be configured below one.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_EF3_ROAR_MULTIPLIER = BUILDER
            .defineInRange("ef3RoarMultiplier", 1.35D, 1.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_EF3_CAMERA_MULTIPLIER = BUILDER
            .defineInRange("ef3CameraMultiplier", 1.55D, 1.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_INSIDE_FOG_MULTIPLIER = BUILDER
            .defineInRange("insideFogMultiplier", 1.0D, 0.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_INFLOW_OVERLAY_OPACITY = BUILDER
            .defineInRange("inflowOverlayOpacity", 0.72D, 0.0D, 1.0D);
    /**
     * Bounded to 0.05–0.9, so the eye radius can never be zero or cover the whole core fraction.
     */
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_EYE_CLEAR_RADIUS = BUILDER
            .defineInRange("eyeClearRadius", 0.34D, 0.05D, 0.9D);
    public static final ModConfigSpec.DoubleValue TORNADO_IMMERSION_BLOWOUT_AUDIO_INTENSITY = BUILDER
            .defineInRange("blowoutAudioIntensity", 1.0D, 0.0D, 3.0D);
    /**
     * The close-effect radius defaults to 30 blocks, far inside the 900-block render range below.
     */
    public static final ModConfigSpec.IntValue TORNADO_IMMERSION_CLOSE_EFFECT_RADIUS_BLOCKS = BUILDER
            .comment("Maximum radius for close tornado roar and camera shake. Keeps intense effects local to the tornado.")
            .defineInRange("closeEffectRadiusBlocks", 30, 4, 512);
    public static final ModConfigSpec.IntValue TORNADO_IMMERSION_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("renderRangeBlocks", 900, 64, 4096);
    public static final ModConfigSpec.IntValue TORNADO_IMMERSION_MAX_PARTICLES_PER_TICK = BUILDER
            .defineInRange("maxParticlesPerTick", 90, 0, 1000);
    public static final ModConfigSpec.BooleanValue TORNADO_IMMERSION_ACCESSIBILITY_REDUCED_MOTION = BUILDER
            .comment("Reduces camera/FOV motion while keeping audio, fog, and debris cues.")
            .define("accessibilityReducedMotion", false);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the cycloidal_marks section.
        BUILDER.push("cycloidal_marks");
    }
    public static final ModConfigSpec.BooleanValue CYCLOIDAL_MARKS_ENABLED = BUILDER
            .define("enabled", true);
    public static final ModConfigSpec.IntValue CYCLOIDAL_MIN_STAGE = BUILDER
            .defineInRange("minStage", 6, 4, 9);
    public static final ModConfigSpec.IntValue CYCLOIDAL_MAX_BLOCKS_PER_TICK = BUILDER
            .defineInRange("maxBlocksPerTick", 48, 0, 256);
    /**
     * At least one swath sample is required. The default of 18 allows up to 96.
     */
    public static final ModConfigSpec.IntValue CYCLOIDAL_SWATH_SAMPLES = BUILDER
            .defineInRange("swathSamples", 18, 1, 96);
    public static final ModConfigSpec.BooleanValue CYCLOIDAL_COSMETIC_ONLY = BUILDER
            .comment("When true, only converts surface blocks; when false, also removes shallow crops/plants.")
            .define("cosmeticOnly", true);
    static {
        BUILDER.pop();
    }

    static {
        BUILDER.push("advancements");
    }
    public static final ModConfigSpec.BooleanValue ADVANCEMENTS_ENABLED = BUILDER
            .define("enabled", true);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the multiplayer section. The 1024-block sync range and 20-tick interval match the
        // radar section's defaults but are separate keys.
        BUILDER.push("multiplayer");
    }
    public static final ModConfigSpec.IntValue MULTIPLAYER_SYNC_RANGE_BLOCKS = BUILDER
            .defineInRange("syncRangeBlocks", 1024, 64, 8192);
    public static final ModConfigSpec.IntValue MULTIPLAYER_STATE_SYNC_INTERVAL_TICKS = BUILDER
            .defineInRange("stateSyncIntervalTicks", 20, 5, 1200);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the volumetric_downfall section.
        BUILDER.push("volumetric_downfall");
    }
    public static final ModConfigSpec.BooleanValue VOLUMETRIC_DOWNFALL_ENABLED = BUILDER
            .comment("Renders localized Weather2 rain/hail volumes around active storm cells.")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue VOLUMETRIC_DOWNFALL_BYPASS_VANILLA_NEAR_CELLS = BUILDER
            .comment("Cancels vanilla/global rain rendering only near active Weather2 precipitation cells.")
            .define("bypassVanillaNearCells", true);
    public static final ModConfigSpec.IntValue VOLUMETRIC_DOWNFALL_RENDER_RANGE_BLOCKS = BUILDER
            .defineInRange("renderRangeBlocks", 768, 64, 4096);
    /**
     * Budgets: up to 8 cells by default (at most 32) and 18000 vertices per frame (at most
     * 250000). Either budget may be set to 0.
     */
    public static final ModConfigSpec.IntValue VOLUMETRIC_DOWNFALL_MAX_CELLS_RENDERED = BUILDER
            .defineInRange("maxCellsRendered", 8, 0, 32);
    public static final ModConfigSpec.IntValue VOLUMETRIC_DOWNFALL_MAX_VERTICES_PER_FRAME = BUILDER
            .defineInRange("maxVerticesPerFrame", 18000, 0, 250000);
    /**
     * The sample step is bounded to 4–64 blocks, so a value of 0 can never reach whatever uses it.
     */
    public static final ModConfigSpec.IntValue VOLUMETRIC_DOWNFALL_HEIGHTMAP_SAMPLE_STEP_BLOCKS = BUILDER
            .defineInRange("heightmapSampleStepBlocks", 12, 4, 64);
    public static final ModConfigSpec.DoubleValue VOLUMETRIC_DOWNFALL_RAIN_OPACITY = BUILDER
            .defineInRange("rainOpacity", 0.46D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue VOLUMETRIC_DOWNFALL_HAIL_OPACITY = BUILDER
            .defineInRange("hailOpacity", 0.62D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue VOLUMETRIC_DOWNFALL_HAIL_TINT_THRESHOLD = BUILDER
            .defineInRange("hailTintThreshold", 0.50D, 0.0D, 1.0D);
    /**
     * Unlike the other keys, this one has no range or list of allowed values. Validation only
     * checks that the stored value is a string, so it is not limited to the three words listed.
     */
    public static final ModConfigSpec.ConfigValue<String> VOLUMETRIC_DOWNFALL_SHADER_COMPATIBILITY_MODE = BUILDER
            .comment("Shader-pack weather signal mode: auto, on, or off. Auto enables compatibility when Oculus/Iris is loaded.")
            .define("shaderCompatibilityMode", "auto");
    static {
        BUILDER.pop();
    }

    static {
        // Opens the low_pressure section. The 100-tick scan is every 5 seconds, and at least one
        // storm is required by the bounds.
        BUILDER.push("low_pressure");
    }
    public static final ModConfigSpec.BooleanValue LOW_PRESSURE_ENABLED = BUILDER
            .comment("Derives broad low-pressure centers from clustered Weather2 severe storms for forecaster/radar context.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue LOW_PRESSURE_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("scanIntervalTicks", 100, 20, 12000);
    public static final ModConfigSpec.IntValue LOW_PRESSURE_MIN_STORMS = BUILDER
            .defineInRange("minStorms", 2, 1, 32);
    public static final ModConfigSpec.IntValue LOW_PRESSURE_MAX_DISPLAY_RANGE_BLOCKS = BUILDER
            .defineInRange("maxDisplayRangeBlocks", 4096, 256, 32768);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the weather_fronts section.
        BUILDER.push("weather_fronts");
    }
    public static final ModConfigSpec.BooleanValue WEATHER_FRONTS_ENABLED = BUILDER
            .comment("Adds moving warm, cold, and occluded fronts that organize storm motion and tornado formation.")
            .define("enabled", true);
    /**
     * A 10-tick update is twice per second. The expiry default of 9600 ticks is 8 minutes.
     */
    public static final ModConfigSpec.IntValue WEATHER_FRONTS_UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Server update interval for the front model.")
            .defineInRange("updateIntervalTicks", 10, 1, 1200);
    public static final ModConfigSpec.IntValue WEATHER_FRONTS_EXPIRY_TICKS = BUILDER
            .comment("How long a front can persist after its parent low-pressure system disappears.")
            .defineInRange("expiryTicks", 9600, 20, 72000);
    public static final ModConfigSpec.IntValue WEATHER_FRONTS_RENDER_RANGE_BLOCKS = BUILDER
            .comment("Maximum client render range for Weather2-style front bands.")
            .defineInRange("renderRangeBlocks", 1800, 128, 4096);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the ai section. The shelter scan of 40 ticks runs every 2 seconds, and the radius
        // defaults to 384 blocks.
        BUILDER.push("ai");
    }
    public static final ModConfigSpec.BooleanValue AI_VILLAGER_TORNADO_SHELTER = BUILDER
            .comment("Villagers within tornado-threat range try to path into roofed shelter.")
            .define("villagerTornadoShelter", true);
    public static final ModConfigSpec.IntValue AI_VILLAGER_SHELTER_RADIUS_BLOCKS = BUILDER
            .defineInRange("villagerShelterRadiusBlocks", 384, 32, 4096);
    public static final ModConfigSpec.IntValue AI_VILLAGER_SHELTER_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("villagerShelterScanIntervalTicks", 40, 5, 1200);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the immersive_vehicles section.
        BUILDER.push("immersive_vehicles");
    }
    public static final ModConfigSpec.BooleanValue IMMERSIVE_VEHICLES_ENABLED = BUILDER
            .comment("Optional Immersive Vehicles/MTS storm physics compatibility. Reflection-only and inactive unless mod id 'mts' is loaded.")
            .define("enabled", true);
    /**
     * A 2-tick interval is ten scans per second. Together with the vehicle cap of 32 below, this
     * sets the per-pass workload.
     */
    public static final ModConfigSpec.IntValue IMMERSIVE_VEHICLES_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("scanIntervalTicks", 2, 1, 1200);
    public static final ModConfigSpec.IntValue IMMERSIVE_VEHICLES_SCAN_RANGE_BLOCKS = BUILDER
            .defineInRange("scanRangeBlocks", 768, 32, 4096);
    public static final ModConfigSpec.IntValue IMMERSIVE_VEHICLES_MAX_VEHICLES_PER_TICK = BUILDER
            .defineInRange("maxVehiclesPerTick", 32, 0, 512);
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_WIND_FORCE_SCALE = BUILDER
            .defineInRange("windForceScale", 0.38D, 0.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_LIFT_FORCE_SCALE = BUILDER
            .defineInRange("liftForceScale", 0.24D, 0.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_FLIP_TORQUE_SCALE = BUILDER
            .defineInRange("flipTorqueScale", 0.16D, 0.0D, 4.0D);
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_MAX_MOTION_DELTA_PER_TICK = BUILDER
            .defineInRange("maxMotionDeltaPerTick", 0.32D, 0.0D, 4.0D);
    public static final ModConfigSpec.BooleanValue IMMERSIVE_VEHICLES_STALLING_ENABLED = BUILDER
            .comment("Lets dense tornado/rain cores stall MTS engines by reducing RPM/running state through MTS fields.")
            .define("stallingEnabled", true);
    /**
     * The stall speed default of 95 mph equals foliageWindThrashMph, and the eject default of 145
     * mph equals stonePickupMph. Each is still its own key.
     */
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_STALL_WIND_MPH = BUILDER
            .defineInRange("stallWindMph", 95.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.BooleanValue IMMERSIVE_VEHICLES_OPEN_COCKPIT_EJECT = BUILDER
            .comment("Pulls riders out of open-top MTS seats only under strong tornado suction.")
            .define("openCockpitEject", true);
    public static final ModConfigSpec.DoubleValue IMMERSIVE_VEHICLES_OPEN_COCKPIT_EJECT_MPH = BUILDER
            .defineInRange("openCockpitEjectMph", 145.0D, 0.0D, 500.0D);
    public static final ModConfigSpec.BooleanValue IMMERSIVE_VEHICLES_STRUCTURAL_STRESS_DAMAGE = BUILDER
            .comment("Applies small, accumulated MTS-native stress damage instead of flat vanilla damage when storm loads get extreme.")
            .define("structuralStressDamage", true);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the tree_physics section.
        BUILDER.push("tree_physics");
    }
    public static final ModConfigSpec.BooleanValue TREE_PHYSICS_COMPAT_ENABLED = BUILDER
            .comment("Optional Tree Physics compat. Reflection-only and inactive unless mod id 'treephysics' is loaded.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue TREE_PHYSICS_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("scanIntervalTicks", 2, 1, 1200);
    public static final ModConfigSpec.IntValue TREE_PHYSICS_MAX_FALLING_TREE_ENTITIES = BUILDER
            .comment("Maximum Tree Physics sublevels processed by storm forces each tick.")
            .defineInRange("maxFallingTreeEntities", 32, 0, 512);
    /**
     * A TPS threshold within 1–20. Twenty is the normal server tick rate, so 15 means a quarter
     * below full speed.
     */
    public static final ModConfigSpec.DoubleValue TREE_PHYSICS_MIN_TPS = BUILDER
            .comment("Below this estimated TPS, complex tree orbit/crush logic is skipped and Tree Physics runs normally.")
            .defineInRange("minTps", 15.0D, 1.0D, 20.0D);
    /**
     * Force scales rise by wind class from 0.055 to 0.095 and 0.165, and their caps widen from 2
     * to 3 and 4. The spec does not require them to stay in that order.
     */
    public static final ModConfigSpec.DoubleValue TREE_PHYSICS_WEAK_ORBIT_SCALE = BUILDER
            .comment("Horizontal drag/orbit force scale for EF0-EF1 winds.")
            .defineInRange("weakOrbitScale", 0.055D, 0.0D, 2.0D);
    public static final ModConfigSpec.DoubleValue TREE_PHYSICS_STRONG_LIFT_SCALE = BUILDER
            .comment("Vertical lift/orbit force scale for EF2-EF3 winds.")
            .defineInRange("strongLiftScale", 0.095D, 0.0D, 3.0D);
    public static final ModConfigSpec.DoubleValue TREE_PHYSICS_VIOLENT_LIFT_SCALE = BUILDER
            .comment("Vertical/outward projectile force scale for EF4-EF5 winds.")
            .defineInRange("violentLiftScale", 0.165D, 0.0D, 4.0D);
    public static final ModConfigSpec.BooleanValue STRUCTURE_CRUSHER_ENABLED = BUILDER
            .comment("Lets high-energy thrown Tree Physics trunks punch through weak structures with capped block edits.")
            .define("structureCrusher", true);
    public static final ModConfigSpec.DoubleValue STRUCTURE_CRUSHER_MIN_KINETIC_ENERGY = BUILDER
            .defineInRange("structureCrusherMinKineticEnergy", 1.8D, 0.0D, 500.0D);
    public static final ModConfigSpec.IntValue STRUCTURE_CRUSHER_MAX_BLOCKS_PER_TICK = BUILDER
            .defineInRange("structureCrusherMaxBlocksPerTick", 36, 0, 512);
    static {
        BUILDER.pop();
    }

    static {
        // Opens the performance section, the last one before the spec is built.
        BUILDER.push("performance");
    }
    public static final ModConfigSpec.IntValue PERFORMANCE_STORM_SCAN_INTERVAL_TICKS = BUILDER
            .defineInRange("stormScanIntervalTicks", 40, 5, 1200);
    static {
        BUILDER.pop();
    }

    /**
     * SPEC is built only after every static field initializer and push/pop block above has run,
     * because Java runs them in source order. A value defined below this line would not be part of
     * the built spec, so new settings must go above it. The field is package-private, so it can
     * only be registered from inside com.draberel.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Multiplies by BLOCKS_PER_MILE, with no bounds check: 2 miles gives 3218.688 blocks, and a
     * negative input comes back negative.
     */
    public static double milesToBlocks(double miles) {
        return miles * BLOCKS_PER_MILE;
    }

    /**
     * Reads the mile key first, and a strictly positive value selects the converted miles. A value
     * of 0.25 miles gives 402.336 blocks, while 0 falls back to the block key, whose default is
     * 12.
     */
    public static double effectiveMinDamageWidthBlocks() {
        double miles = TORNADO_MIN_DAMAGE_WIDTH_MILES.get();
        return miles > 0.0D ? milesToBlocks(miles) : TORNADO_MIN_DAMAGE_WIDTH_BLOCKS.get();
    }

    /**
     * Uses the same selection as the minimum, then raises the result to at least the effective
     * minimum, because the two pairs are checked only against their own bounds. For example, a
     * minimum of 0.5 miles (804.672 blocks) with the default maximum of 420 blocks returns
     * 804.672. Every call re-reads all four keys.
     */
    public static double effectiveMaxDamageWidthBlocks() {
        double miles = TORNADO_MAX_DAMAGE_WIDTH_MILES.get();
        double max = miles > 0.0D ? milesToBlocks(miles) : TORNADO_MAX_DAMAGE_WIDTH_BLOCKS.get();
        return Math.max(effectiveMinDamageWidthBlocks(), max);
    }

    /**
     * The 3-block floor matters only in the mile branch, because the block key is already bounded
     * to at least 3. For example, 0.001 miles converts to 1.609344 blocks, which is raised to 3.0.
     */
    public static double effectiveMaxVisibleFunnelWidthBlocks() {
        double miles = TORNADO_MAX_VISIBLE_FUNNEL_WIDTH_MILES.get();
        double max = miles > 0.0D ? milesToBlocks(miles) : TORNADO_MAX_VISIBLE_FUNNEL_WIDTH_BLOCKS.get();
        return Math.max(3.0D, max);
    }

    /**
     * The empty private constructor keeps anyone from creating an instance of this static holder.
     */
    private Config() {
    }
}
