/* Stand-in for the maker's core plug-in: running code on the display thread. */
package com.privavik.eclipse.core.ui.util;

import org.eclipse.swt.widgets.Display;

/**
 * Display thread helpers.
 */
public class PlatformSWTUtil {

    private PlatformSWTUtil() {
    }

    /**
     * Runs the runnable on the display thread and waits for it to finish.
     */
    public static void invokeOnDisplayThread(Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            Display.getDefault().syncExec(runnable);
        }
    }
}
