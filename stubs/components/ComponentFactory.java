// Stand-in for Firebase's ComponentFactory: builds one component from the container it is handed.
package components;

import container.Container;

public interface ComponentFactory {
    Object createComponent(Container container);
}
