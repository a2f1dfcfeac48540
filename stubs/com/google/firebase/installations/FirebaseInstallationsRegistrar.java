// Stand-in for Firebase's installations registrar: its component factory makes the installations
// component for the container it is handed.
package com.google.firebase.installations;

import container.Container;

public class FirebaseInstallationsRegistrar {
    public static final class Installations {
        public final Container container;

        Installations(Container container) {
            this.container = container;
        }
    }

    public static Object a(Container container) {
        return new Installations(container);
    }
}
