// Stand-in for Minecraft's GameRenderer: the main camera, the render distance, the projection, and the
// vanilla block cutout shaders (with vanilla's uniforms; the add-on's foliage uniforms are not in them).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private static ShaderInstance rendertypeCutoutShader = vanillaShader("rendertype_cutout");
    private static ShaderInstance rendertypeCutoutMippedShader = vanillaShader("rendertype_cutout_mipped");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static ShaderInstance vanillaShader(String name) {
        Map<String, Uniform> uniforms = new LinkedHashMap<>();
        for (String uniform : new String[] {"ModelViewMat", "ProjMat", "ColorModulator", "FogStart", "FogEnd", "FogColor", "FogShape"}) {
            // Every uniform here is a one-value float, whereas vanilla declares ModelViewMat and
            // ProjMat as 4x4 matrices and FogColor as four floats.
            uniforms.put(uniform, new Uniform(uniform, "float", new float[] {0.0F}));
        }
        return new ShaderInstance("minecraft:" + name, DefaultVertexFormat.BLOCK, uniforms);
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return rendertypeCutoutShader;
    }

    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return rendertypeCutoutMippedShader;
    }

    // host: the cutout shaders also declare these uniforms, as a resource pack's rendertype_cutout(_mipped).json would.
    public static void declareCutoutUniformsForHost(String... names) {
        for (ShaderInstance shader : new ShaderInstance[] {rendertypeCutoutShader, rendertypeCutoutMippedShader}) {
            for (String name : names) {
                shader.uniforms().putIfAbsent(name, new Uniform(name, "float", new float[] {0.0F}));
            }
        }
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        return minecraft.options.getEffectiveRenderDistance() * 16.0F;
    }

    /**
     * Ignores camera and partialTick, unlike vanilla, which also scales by the FOV modifier and
     * narrows the view underwater or in lava.
     */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0D;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, getRenderDistance() * 4.0F);
    }
}
