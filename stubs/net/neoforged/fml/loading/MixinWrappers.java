// Stand-in for the Mixin transformer FML runs. Classes are not rewritten: the host's wrapped methods
// pass through run(), which calls the @WrapMethod handlers of the mixin configs that each
// META-INF/neoforge.mods.toml names, each with an Operation that goes on to the vanilla body.
package net.neoforged.fml.loading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MixinWrappers {
    private static Map<String, List<Method>> handlers;

    private MixinWrappers() {}

    /** Runs the body inside every handler of the method whose parameters are its arguments plus an Operation. */
    public static Object run(String method, Function<Object[], Object> body, Object... args) {
        Function<Object[], Object> call = body;
        for (Method handler : handlers().getOrDefault(method, List.of())) {
            if (handler.getParameterCount() != args.length + 1) continue;
            Function<Object[], Object> inner = call;
            call = given -> {
                Object[] full = Arrays.copyOf(given, given.length + 1);
                full[given.length] = (Operation<Object>) inner::apply;
                try {
                    // The stub invokes handlers on a null receiver, so only static handlers work
                    // here, while Mixin also runs instance handlers on the target object.
                    return handler.invoke(null, full);
                } catch (InvocationTargetException thrown) {
                    throw MixinWrappers.<RuntimeException>sneaky(thrown.getCause());
                } catch (IllegalAccessException impossible) {
                    throw new IllegalStateException(impossible);
                }
            };
        }
        return call.apply(args);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable error) throws T { throw (T) error; }

    private static synchronized Map<String, List<Method>> handlers() {
        if (handlers != null) return handlers;
        Map<String, List<Method>> found = new HashMap<>();
        ClassLoader loader = MixinWrappers.class.getClassLoader();
        try {
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher config = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(read(toml));
                while (config.find()) {
                    JsonObject json = JsonParser.parseString(read(loader.getResource(config.group(1)))).getAsJsonObject();
                    for (var name : json.getAsJsonArray("mixins")) {
                        for (Method method : Class.forName(json.get("package").getAsString() + "." + name.getAsString()).getDeclaredMethods()) {
                            WrapMethod wrap = method.getAnnotation(WrapMethod.class);
                            if (wrap == null || method.getParameterTypes()[method.getParameterCount() - 1] != Operation.class) continue;
                            method.setAccessible(true);
                            for (String target : wrap.method()) {
                                // The stub drops the descriptor after the name, so every overload
                                // of that name gets the handler, while Mixin matches the
                                // descriptor when one is given.
                                found.computeIfAbsent(target.replaceFirst("\\(.*", ""), key -> new ArrayList<>()).add(method);
                            }
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException broken) {
            throw new IllegalStateException("Mixin configuration unreadable", broken);
        }
        return handlers = found;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
