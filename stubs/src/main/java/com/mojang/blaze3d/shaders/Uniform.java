// Stand-in for Minecraft's Uniform: a placeholder until the client half is built.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
