// Stand-in for Minecraft's PoseStack: a placeholder until the client half is built.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
