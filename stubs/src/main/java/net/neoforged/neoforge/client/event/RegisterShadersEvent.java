// Stand-in for NeoForge's RegisterShadersEvent: mod-bus event; each registered shader's callback runs
// once the event is over (the host calls runCallbacks), as the shader reload does.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    private final List<Runnable> callbacks = new ArrayList<>();
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        callbacks.add(() -> onLoaded.accept(shader));
    }

    // host: hands each registered shader to its callback; returns the shaders.
    public List<ShaderInstance> runCallbacks() {
        callbacks.forEach(Runnable::run);
        return List.copyOf(shaders);
    }
}
