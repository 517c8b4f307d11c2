/* Stand-in for the maker's core plug-in: queueing work for the display thread. */
package com.privavik.eclipse.core.ui.util;

import org.eclipse.swt.widgets.Display;

/**
 * SWT helpers.
 */
public class SWTUtil {

    private SWTUtil() {
    }

    /**
     * Queues the runnable on the display thread and returns at once.
     */
    public static void postOnDisplayQueue(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
