// Stand-in for Firebase datatransport's TransportRegistrar: its three component factories each
// give the transport factory for one destination, made for the container they are handed.
package com.google.firebase.datatransport;

import container.Container;

public class TransportRegistrar {
    public static final class TransportFactory {
        public final String destination;
        public final Container container;

        TransportFactory(String destination, Container container) {
            this.destination = destination;
            this.container = container;
        }
    }

    public static Object a(Container container) {
        return new TransportFactory("default", container);
    }

    public static Object b(Container container) {
        return new TransportFactory("legacy", container);
    }

    public static Object c(Container container) {
        return new TransportFactory("cct", container);
    }
}
