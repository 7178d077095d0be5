/*
 * Holds the bundle's BundleContext in a static field for other code to use: start stores it and
 * stop resets it to null.
 */
package com.prironix.commons.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private static BundleContext s_Context;

    public void start(BundleContext context) throws Exception {
        setContext(context);
    }

    public void stop(BundleContext context) throws Exception {
        setContext(null);
    }

    /**
     * Synchronized with setContext, and returns null before start and after stop.
     */
    public static synchronized BundleContext getContext() {
        return s_Context;
    }

    public static synchronized void setContext(BundleContext bundleContext) {
        s_Context = bundleContext;
    }
}
