/*
 * Holds a custom shader and a render type that draws translucent, unculled quads with position,
 * texture and colour vertices through it. The shader state reads the static field through a
 * supplier, so RADAR_PANEL can be built during class initialisation before any shader exists.
 * register, run on RegisterShadersEvent, fills the field once the shader loads. Until then the
 * field is null.
 */
package com.draberel.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class RadarShader {
    private static ShaderInstance shader;
    /**
     * A supplier rather than a direct value, so the render type always picks up the shader most
     * recently loaded by register.
     */
    private static final RenderStateShard.ShaderStateShard SHADER_STATE = new RenderStateShard.ShaderStateShard(() -> shader);
    /**
     * The arguments after the mode are the buffer size, affectsCrumbling and sortOnUpload; sorting
     * keeps translucent quads drawn back to front. Colour-only writes with LEQUAL testing mean the
     * panel is hidden by nearer geometry but writes no depth of its own.
     */
    private static final RenderType RADAR_PANEL = RenderType.create(
            "expandedweather2dynamics_radar_panel",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER_STATE)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLightmapState(RenderStateShard.NO_LIGHTMAP)
                    .setOverlayState(RenderStateShard.NO_OVERLAY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)
    );

    private RadarShader() {
    }

    public static void register(RegisterShadersEvent event) throws IOException {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "radar_panel");
        // The vertex format given here must match the one RADAR_PANEL declares; the callback
        // stores the loaded instance for the supplier above.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded
        );
    }

    public static RenderType radarPanel() {
        return RADAR_PANEL;
    }
}
