// Part of the host launcher (not a stand-in of any product): the Java agent that starts Mixin the
// way NeoForge's loader does. It reads each mod's [[mixins]] configs from META-INF/neoforge.mods.toml
// on the class path, starts the served Mixin library with HostMixinService and lets it transform
// every class as it loads.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // One process plays both the client and the integrated server, so sided client mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.createTransformer();
        // Lets defineGenerated call ClassLoader.defineClass.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || redefined != null || TRANSFORMING.get() || isLibrary(className)) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    String name = className.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    if (out == bytes) {
                        return null;
                    }
                    defineGenerated(transformer, defineClass, loader, domain, className, out);
                    return out;
                } catch (Throwable failure) {
                    failure.printStackTrace();
                    throw failure;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    /**
     * Mixin turns a mixin's nested class (e.g. a record) into a synthetic inner class of the target that it makes on
     * request (generateClass), as NeoForge's loader asks it to; it is on no class path, so it is defined here,
     * beside the target, as soon as the target is transformed.
     */
    private static void defineGenerated(IMixinTransformer transformer, Method defineClass, ClassLoader loader,
                                        ProtectionDomain domain, String className, byte[] bytes) {
        Set<String> inner = new LinkedHashSet<>();
        new ClassReader(bytes).accept(new ClassRemapper(new ClassNode(), new Remapper() {
            @Override
            public String map(String internalName) {
                if (internalName.startsWith(className + "$")) {
                    inner.add(internalName);
                }
                return internalName;
            }
        }), 0);
        for (String name : inner) {
            if (loader.getResource(name + ".class") == null) {
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
                if (generated != null) {
                    try {
                        defineClass.invoke(loader, name.replace('/', '.'), generated, 0, generated.length, domain);
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException("cannot define " + name, failure);
                    }
                }
            }
        }
    }

    private static boolean isLibrary(String className) {
        return className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/")
                || className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/")
                || className.startsWith("com/google/") || className.startsWith("org/junit/")
                || className.startsWith("org/apache/maven/") || className.startsWith("host/");
    }

    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Matcher matcher = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    configs.add(matcher.group(1));
                }
            }
        }
        return configs;
    }
}
