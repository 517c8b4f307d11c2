/* Stand-in for the maker's core plug-in: opening a help page shipped in a bundle. */
package com.privavik.eclipse.core.ui.dialog;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.osgi.framework.Bundle;

/**
 * Holds {@link HelpRunnable}, which shows a help page in a browser.
 */
@SuppressWarnings("restriction")
public class LinkDialog {

    private static final String BROWSER_ID = "com.privavik.eclipse.core.help"; //$NON-NLS-1$

    /**
     * Shows a page given as /&lt;bundle id&gt;/&lt;path in that bundle&gt;, in the workbench's
     * internal browser when there is one, else in the external browser. Failures are logged.
     */
    public static class HelpRunnable implements Runnable {

        private final String href;

        public HelpRunnable(String href) {
            this.href = href;
        }

        public void run() {
            try {
                URL url = findPage();
                if (url == null) {
                    return;
                }
                IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
                // The browser support's createBrowser follows the user's browser preference,
                // external by default; help pages open in the internal browser where there is one.
                if (support.isInternalWebBrowserAvailable()) {
                    WebBrowserEditor.open(new WebBrowserEditorInput(url, 0, BROWSER_ID));
                } else {
                    support.getExternalBrowser().openURL(url);
                }
            } catch (PartInitException | IOException | RuntimeException e) {
                log("Could not open help page " + href, e); //$NON-NLS-1$
            }
        }

        /**
         * The file URL of the page, or null (logged) when the bundle or the entry is missing.
         */
        private URL findPage() throws IOException {
            String path = href == null ? "" : href; //$NON-NLS-1$
            if (path.startsWith("/")) { //$NON-NLS-1$
                path = path.substring(1);
            }
            int slash = path.indexOf('/');
            if (slash <= 0) {
                log("Malformed help page reference " + href, null); //$NON-NLS-1$
                return null;
            }
            Bundle bundle = Platform.getBundle(path.substring(0, slash));
            if (bundle == null) {
                log("Help bundle not found for " + href, null); //$NON-NLS-1$
                return null;
            }
            URL entry = bundle.getEntry(path.substring(slash + 1));
            if (entry == null) {
                log("Help page not found: " + href, null); //$NON-NLS-1$
                return null;
            }
            return FileLocator.toFileURL(entry);
        }

        private static void log(String message, Throwable e) {
            Platform.getLog(LinkDialog.class).error(message, e);
        }
    }
}
