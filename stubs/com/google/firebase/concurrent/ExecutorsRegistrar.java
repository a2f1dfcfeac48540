// Stand-in for Firebase's ExecutorsRegistrar: its class init sets up the lazily made executors; the
// code reads the field only to trigger that init.
package com.google.firebase.concurrent;

import components.Registry;

public class ExecutorsRegistrar {
    public static final Registry a = new Registry();
}
