// Stand-in for Minecraft's RenderType: a named vertex format and mode with its composite state; the
// vanilla types the add-on uses are made by their factory methods (memoized per texture).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    /**
     * Neither this, LIGHTNING nor the entity translucent types set a shader state, so they carry
     * NO_SHADER with a null supplier; vanilla gives each its own shader.
     */
    private static final RenderType DEBUG_QUADS = create("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder().setTransparencyState(LIGHTNING_TRANSPARENCY).setWriteMaskState(COLOR_DEPTH_WRITE).createCompositeState(false));
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling, sortOnUpload and both runnables are dropped, while vanilla keeps them and
     * runs the runnables around each draw.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                      Runnable setupState, Runnable clearState) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                                             boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> create("entity_translucent[" + id + "]", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder().setTextureState(new TextureStateShard(id.toString()))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    // host: the shader state of this type, or null.
    public ShaderStateShard shaderState() {
        return null;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                            CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        @Override
        public ShaderStateShard shaderState() {
            return state.shaderState;
        }
    }

    public static final class CompositeState {
        final ShaderStateShard shaderState;

        CompositeState(ShaderStateShard shaderState) {
            this.shaderState = shaderState;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ShaderStateShard shaderState = NO_SHADER;

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            /**
             * This setter and the other non-shader setters below ignore their argument, unlike
             * vanilla's builder; only the shader state reaches the CompositeState.
             */
            public CompositeStateBuilder setTextureState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(shaderState);
            }
        }
    }
}
