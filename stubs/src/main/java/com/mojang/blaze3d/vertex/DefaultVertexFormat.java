// Stand-in for Minecraft's DefaultVertexFormat: a placeholder until the client half is built.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
