package com.tencent.ysdk.module;

/**
 * A module of the platform SDK. ModuleManager creates it from its table through the no-argument
 * constructor, calls init once and registers it under its table name (or this name).
 */
public abstract class ModuleBase {

    public String name;

    public abstract void init();

    /**
     * Checks, in the debug environment, what the module needs declared in the manifest, e.g. with
     * ManifestChecker; errors are reported, not thrown.
     */
    public abstract void selfCheck();
}
