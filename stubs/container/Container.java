// Stand-in for Firebase's ComponentContainer: gives the set of every component registered under a
// dependency key (empty when there is none).
package container;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import components.Dependency;

public class Container {
    private final Map<Dependency, Set<Object>> components = new HashMap<>();

    /** Registers a component under a key, as the component runtime does when it starts. */
    public Container add(Dependency key, Object component) {
        components.computeIfAbsent(key, k -> new HashSet<>()).add(component);
        return this;
    }

    public Set setOf(Dependency key) {
        return Collections.unmodifiableSet(components.getOrDefault(key, Collections.emptySet()));
    }
}
