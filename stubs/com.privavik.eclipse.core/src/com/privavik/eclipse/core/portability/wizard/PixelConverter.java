/* Stand-in for the maker's core plug-in: JFace's pixel converter under the maker's name. */
package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.widgets.Control;

/**
 * Converts character sizes to pixels with the font of a control.
 */
public class PixelConverter extends org.eclipse.jface.layout.PixelConverter {

    public PixelConverter(Control control) {
        super(control);
    }
}
