// Stand-in for Minecraft's VertexFormat: a placeholder until the client half is built.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
