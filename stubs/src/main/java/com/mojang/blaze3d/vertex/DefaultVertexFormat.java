// Stand-in for Minecraft's DefaultVertexFormat: the vanilla vertex formats by their attribute names.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /**
     * These formats carry only attribute names, without the element types, sizes and offsets that
     * Minecraft's formats have.
     */
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", List.of("Position", "UV0", "Color", "UV2"));
    public static final VertexFormat POSITION = new VertexFormat("POSITION", List.of("Position"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", List.of("Position", "Color"));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("POSITION_COLOR_NORMAL", List.of("Position", "Color", "Normal"));
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("POSITION_COLOR_LIGHTMAP", List.of("Position", "Color", "UV2"));
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", List.of("Position", "UV0"));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", List.of("Position", "UV0", "Color"));
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", List.of("Position", "Color", "UV0", "UV2"));

    private DefaultVertexFormat() {
    }
}
