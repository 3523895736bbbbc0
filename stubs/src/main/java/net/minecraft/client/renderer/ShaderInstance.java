// Stand-in for Minecraft's ShaderInstance: reads shaders/core/<name>.json through the resource provider,
// checks that its vertex and fragment programs exist, and makes the uniforms the json declares (with
// their default values). Nothing is compiled.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(), "shaders/core/" + shaderLocation.getPath() + ".json");
        JsonObject root;
        try (Reader reader = provider.getResourceOrThrow(json).openAsReader()) {
            root = new JsonParser().parse(reader).getAsJsonObject();
        }
        program(provider, root, "vertex", ".vsh");
        program(provider, root, "fragment", ".fsh");
        // Only uniforms are read; vanilla also reads the samplers, attributes and blend mode from
        // this json.
        if (root.has("uniforms")) {
            for (JsonElement element : root.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                int count = uniform.get("count").getAsInt();
                JsonArray values = uniform.getAsJsonArray("values");
                if (values.size() != count && values.size() > 1) {
                    throw new IOException("Invalid amount of values specified for uniform '" + uniformName + "' in " + json + " (expected " + count + ", found " + values.size() + ")");
                }
                float[] initial = new float[count];
                for (int i = 0; i < count; i++) {
                    initial[i] = values.get(values.size() == 1 ? 0 : i).getAsFloat();
                }
                uniforms.put(uniformName, new Uniform(uniformName, uniform.get("type").getAsString(), initial));
            }
        }
    }

    // host: a vanilla shader that is not read from a json (e.g. the block cutout shaders), with these uniforms.
    public ShaderInstance(String name, VertexFormat vertexFormat, Map<String, Uniform> uniforms) {
        this.name = name;
        this.vertexFormat = vertexFormat;
        this.uniforms.putAll(uniforms);
    }

    /**
     * Only opens and closes the program file to show it exists, where vanilla compiles it and
     * links it with the other program.
     */
    private static void program(ResourceProvider provider, JsonObject root, String key, String extension) throws IOException {
        ResourceLocation program = ResourceLocation.parse(root.get(key).getAsString());
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(program.getNamespace(), "shaders/core/" + program.getPath() + extension);
        provider.getResourceOrThrow(file).open().close();
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    // host: every uniform by name.
    public Map<String, Uniform> uniforms() {
        return uniforms;
    }

    /**
     * Empty here; vanilla's close releases the GL program and its uniforms.
     */
    public void close() {
    }
}
