package com.privavik.eclipse.visualvm;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the VisualVM profiler plug-in: gives the shared instance, logs to the bundle's
 * log and keeps the plug-in's images.
 */
public class VisualVMCore extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.privavik.eclipse.visualvm"; //$NON-NLS-1$

    /**
     * Set in start and cleared in stop, so getDefault returns null while the bundle is not
     * started.
     */
    private static VisualVMCore plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stops the bundle, so getDefault stops handing out this
        // instance first.
        plugin = null;
        super.stop(context);
    }

    public static VisualVMCore getDefault() {
        return plugin;
    }

    public void log(String message) {
        log(message, null);
    }

    public void log(Throwable ex) {
        // A throwable without a message is logged under its toString text. A null ex throws
        // NullPointerException here.
        log(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
    }

    public void log(String message, Throwable ex) {
        // Every overload ends here, so each message is logged with ERROR severity.
        getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, ex));
    }

    /**
     * Returns the image at the specified path of this bundle, e.g. icons/memory.gif; it is
     * created once and kept in the plug-in's image registry.
     */
    public Image getImage(String path) {
        ImageRegistry registry = getImageRegistry();
        Image image = registry.get(path);
        if (image == null) {
            // The path itself is the registry key, so the next call for the same path finds the
            // image in the first lookup.
            registry.put(path, ImageDescriptor.createFromURL(getBundle().getEntry(path)));
            image = registry.get(path);
        }
        return image;
    }
}
