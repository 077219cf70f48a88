package se.melnenex.sicstus.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorManager {

    /**
     * One colour table per Display, because an SWT Color belongs to the display it was made on.
     */
    protected Map<Display, Map<RGB, Color>> fDisplayMap;

    protected Map<RGB, Color> fColorTable;

    public ColorManager() {
        this.fDisplayMap = new HashMap<Display, Map<RGB, Color>>(1);
        this.fColorTable = new HashMap<RGB, Color>(10);
    }

    public void dispose(Display display) {
        // Removing the table first means a second call, for example from the disposeExec hook
        // after an explicit dispose, finds nothing to free.
        Map<RGB, Color> colorTable = fDisplayMap.remove(display);
        if (colorTable != null) {
            for (final Color c : colorTable.values()) {
                c.dispose();
            }
            // Could also remove a Display.disposeExec() handler,
            // but that should not be necessary as long as
            // dispose(Display) is not re-entrant.
            return;
        }
    }
    
    public void dispose() {
        // iterate over a copy, dispose(Display) removes entries from the map
        for (Display d : new ArrayList<Display>(fDisplayMap.keySet()))
            dispose(d);
    }

    public Color getColor(final Display display, RGB rgb) {
        Map<RGB, Color> colorTable = fDisplayMap.get(display);
        if (colorTable == null) {
            colorTable = new HashMap<RGB, Color>(10);
            // The hook is added only when the table is created, so each display gets it once until
            // its table is removed.
            fDisplayMap.put(display, colorTable);
            // When the display is disposed, release all colours allocated from that display
            display.disposeExec(new Runnable() {
                public void run() {
                    ColorManager.this.dispose(display);
                }
            });
        }
        Color color = colorTable.get(rgb);
        if (color == null) {
            // Cached by RGB, so each display allocates each colour only once.
            color = new Color(display, rgb);
            colorTable.put(rgb, color);
        }
        return color;
    }

    public Color getColor(RGB rgb) {
        // Display.getCurrent() is null off a UI thread, so call this only from one.
        return getColor(Display.getCurrent(), rgb);
    }

}
