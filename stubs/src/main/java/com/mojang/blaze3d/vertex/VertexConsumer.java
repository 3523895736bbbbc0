// Stand-in for Minecraft's VertexConsumer: a placeholder until the client half is built.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
