/*
 * Loads the constructor of an optional extension extractor by class name; ClassNotFoundException
 * means the extension is not in the app.
 */
package extension;

import extractor.Extractor;

import java.lang.reflect.Constructor;

public final class ExtensionLoader {

    public final String className;
    public final Class[] parameterTypes;

    public ExtensionLoader(String className, Class... parameterTypes) {
        this.className = className;
        this.parameterTypes = parameterTypes;
    }

    public Constructor loadConstructor() throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(className).asSubclass(Extractor.class).getConstructor(parameterTypes);
    }
}
