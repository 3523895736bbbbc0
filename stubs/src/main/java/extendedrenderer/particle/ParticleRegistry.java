// Stand-in for Weather2's library ParticleRegistry: the particle sprites (in the game, filled when the particle atlas
// is stitched; here named sprites made once).
package extendedrenderer.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class ParticleRegistry {
    public static TextureAtlasSprite cloud = sprite("cloud");
    public static TextureAtlasSprite cloud256 = sprite("cloud256");
    public static TextureAtlasSprite debris_1 = sprite("debris_1");
    public static TextureAtlasSprite debris_2 = sprite("debris_2");
    public static TextureAtlasSprite debris_3 = sprite("debris_3");
    public static TextureAtlasSprite downfall3 = sprite("downfall3");
    public static TextureAtlasSprite groundSplash = sprite("ground_splash");
    public static TextureAtlasSprite hail = sprite("hail");
    public static TextureAtlasSprite rain_white = sprite("rain_white");

    private static TextureAtlasSprite sprite(String name) {
        return new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("weather2", "particles/" + name));
    }
}
