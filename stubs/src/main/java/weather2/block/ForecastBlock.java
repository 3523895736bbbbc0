// Stand-in for Weather2's ForecastBlock: the weather forecast block "weather2:weather_forecast" (a plain block here).
package weather2.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ForecastBlock extends Block {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("weather2", "weather_forecast");
    public static ForecastBlock INSTANCE;

    public ForecastBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public ForecastBlock() {
        this(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK));
    }

    // host: called when the host fires the block registry; registers the block as weather2:weather_forecast
    public static ForecastBlock registerForHost() {
        if (INSTANCE == null) {
            INSTANCE = Registry.register(BuiltInRegistries.BLOCK, ID, new ForecastBlock());
        }
        return INSTANCE;
    }
}
