// Stand-in for Minecraft's RenderStateShard: a named piece of render state. Only the shader shard
// carries something the stand-in uses (its shader supplier, resolved when a batch is drawn).
package net.minecraft.client.renderer;

import java.util.function.Supplier;

/**
 * Shards here carry only a name; vanilla's also hold the setup and clear actions that set GL state
 * around each draw.
 */
public abstract class RenderStateShard {
    protected final String name;

    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    public static final ShaderStateShard NO_SHADER = new ShaderStateShard();

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader");
            this.shader = shader;
        }

        public ShaderStateShard() {
            super("shader");
            this.shader = null;
        }

        // host: the shader this state would bind (null supplier = no shader state).
        public Supplier<ShaderInstance> shader() {
            return shader;
        }
    }

    /**
     * Takes only a texture string, whereas vanilla's takes the location plus blur and mipmap flags
     * and binds the texture on setup.
     */
    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(String texture) {
            super("texture[" + texture + "]");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull");
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super(lightmap ? "lightmap" : "no_lightmap");
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            super(overlay ? "overlay" : "no_overlay");
        }
    }

    /**
     * The string only goes into the name; vanilla's also takes the GL compare function it applies.
     */
    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]");
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ",depth=" + depth + "]");
        }
    }
}
