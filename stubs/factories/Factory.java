// Stand-in for media3's extension loader's constructor supplier: gives the constructor of an
// extractor from an optional extension module, found by class name.
package factories;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public interface Factory {
    Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
