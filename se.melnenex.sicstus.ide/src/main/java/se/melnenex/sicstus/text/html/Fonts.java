/*
 * Supplies monospaced SWT fonts. For each Display, a JFace FontRegistry is created on first use
 * with one symbolic "monospace" entry, built from a platform-dependent list of font names and
 * heights. The public getters return the plain, bold or italic variant of that entry. Every call
 * needs the UI thread, because the Display comes from Display.getCurrent.
 */
package se.melnenex.sicstus.text.html;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.utils.Utils;

/**
 * Provides access to monospaced fonts.
 */

public class Fonts
{
    
    private static final String MONSPACE_FONT = "monospace"; 

    // One registry per Display, created lazily on first use from the
    // UI thread. Registries are never disposed, so fonts from them stay
    // active for the lifetime of the Display.

    private static final Map<Display,FontRegistry> fontRegistries =
        Collections.synchronizedMap(new HashMap<Display,FontRegistry>());
    private static FontRegistry getFontRegistry(final Display display) {
        // The synchronized map's computeIfAbsent runs the factory under the map lock, so each
        // Display gets a single registry even with concurrent first calls.
        return fontRegistries.computeIfAbsent(display, Fonts::defaultFontRegistry);
    }

    private static FontRegistry defaultFontRegistry(final Display display) {
        final FontRegistry fontRegistry = new FontRegistry(display);
        // Each entry is a {name, height} pair; for example, {"Menlo", "12"} becomes
        // FontData("Menlo", 12, SWT.NORMAL). The registry receives the whole list, in order, under
        // one symbolic name.
        String[][] _fontDataTxts = getMonospaceFontData();
        final FontData[] fontData = new FontData[_fontDataTxts.length];
        for (int i = 0; i<_fontDataTxts.length; i++) {
            final String[] v = _fontDataTxts[i];
            final int height =
                Integer.parseInt(v[1]);
            fontData[i] =
                new FontData(v[0], height, SWT.NORMAL);
        }
        fontRegistry.put(MONSPACE_FONT, fontData);
        return fontRegistry;
    }

    /**
     * Separator used to join the OS and windowing-system names into the first lookup key.
     */
    private static final String X = "!";

    /**
     * Returns {name, height} pairs of monospace fonts for the current
     * platform, looked up first by "os!ws" and then by os alone.
     */

    private static String[][] getMonospaceFontData() {
        final String os = Platform.getOS();
        final String ws = Platform.getWS();
        // The combined key is tried before the OS alone. For example, on Linux with GTK the key
        // "linux!gtk" selects Monospace 10 before the plain "linux" case could select
        // adobe-courier.
        for (final String key : new String[] {os+X+ws, os}) {
            switch (key) {  
            case Platform.OS_WIN32+X+Platform.WS_WIN32:
                return new String[][] {{"Consolas", "10"},
			               {"Courier New", "10"}};
            case Platform.OS_WIN32+X+Platform.WS_WPF:
                assert Utils.tellme();
                return new String[][] {{"Consolas", "10"},
			               {"Courier New", "10"}};
            case Platform.OS_MACOSX:
                return new String[][] {{"Menlo", "12"},
			               {"Monaco", "11"},
			               {"Courier", "12"},
			               {"Courier New", "12"}};
            case Platform.OS_LINUX:
                return new String[][] {{"adobe-courier", "12"}}; 
            case Platform.OS_LINUX+X+Platform.WS_GTK:
                return new String[][] {{"Monospace", "10"}};
            case Platform.OS_WIN32:
                return new String[][] {{"Consolas", "10"},
			               {"Courier New", "10"}}; 
            }
        }
        // Reached only when neither key matches; the fallback below is used.
        assert Utils.unexpected(); // unknown platform
        return new String[][] {{"adobe-courier", "12"}}; 
    }

    private static FontRegistry getFontRegistry() {
        return getFontRegistry(getDisplay());
    }
    
    public static Font getMonospacedFont() {
        return getFont(MONSPACE_FONT, SWT.NORMAL);
    }

    public static Font getMonospacedFont(final int style) {
        return getFont(MONSPACE_FONT, style);   
    }

    private static Font getFont(final String symbolicName, final int style) {
        final FontRegistry fontRegistry = getFontRegistry();
        // Only the bold and italic bits choose the variant. Any value other than none or exactly
        // one of them, such as BOLD|ITALIC, hits the invariant check and then falls through to the
        // plain font.
        switch (style & (SWT.BOLD | SWT.ITALIC)) {
        default:
            assert Utils.invariant(false);
        case SWT.NORMAL: 
            return fontRegistry.get(symbolicName);
        case SWT.BOLD: 
            return fontRegistry.getBold(symbolicName);
        case SWT.ITALIC: 
            return fontRegistry.getItalic(symbolicName);
        }
    }

    /**
     * Only static methods; no instances are made.
     */
    private Fonts() {
        super();
    }

    private static Display getDisplay() {
        final Display current = Display.getCurrent();
        // Display.getCurrent is null off the UI thread, so such calls fail here instead of
        // creating a registry.
        if (current == null)
            throw new IllegalStateException("Must be called from UI thread");
        else
            return current;
    }

}
