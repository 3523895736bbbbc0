// Stand-in for Minecraft's ResourceProvider: finds a resource by id; the host's provider reads
// assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).open();
    }

    // host: the client resources on the class path (assets/<namespace>/<path>).
    static ResourceProvider fromClassPath() {
        return location -> {
            URL url = ResourceProvider.class.getClassLoader().getResource("assets/" + location.getNamespace() + "/" + location.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
        };
    }
}
