/*
 * Shows code coverage in an editor ruler by colouring each line's background from the hit counts
 * of the file open in that editor. The ruler framework calls setDescriptor, setEditor and
 * columnCreated, then columnRemoved at the end. setEditor resolves the editor input to a canonical
 * local file name and subscribes to the editor's coverage provider. Each new data set is stored
 * under the lock on this, and a redraw is posted to the display thread. Painting and hovering both
 * go through getLineData, which sums the items recorded for a line. Colours come from a shared
 * registry that is seeded from preferences, and any change to one of them triggers a redraw.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.source.AbstractRulerColumn;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.rulers.IContributedRulerColumn;
import org.eclipse.ui.texteditor.rulers.RulerColumnDescriptor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.core.coverage.ICoverageLine;
import se.melnenex.sicstus.core.coverage.ICoverageListener;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public class CoverageColumn extends AbstractRulerColumn implements IContributedRulerColumn {

    /**
     * The three colour keys the column uses. setupColors seeds each one into the registry,
     * getColor asserts that its argument is one of them, and the registry listener redraws only
     * when one of these keys changes.
     */
    private static final String[] COLOR_PROPERTIES = {
        PreferenceConstants.P_COVERAGE_ALERT_COLOR,
        PreferenceConstants.P_COVERAGE_HIT_COLOR,
        PreferenceConstants.P_COVERAGE_NONDET_COLOR
    };

    /**
     * Upper limit, in pixels, for widening the column to fit drawn text in paintLine. If the text
     * needs more room, it is drawn at the inset and the width stays as it is.
     */
    private static final int MAX_WIDTH = 100;

    /** The column descriptor of the annotation ruler. */
    private RulerColumnDescriptor fDescriptor;

    /**
     * Current provider. It is replaced only through setCoverageProvider, under the lock on this,
     * so the listener is removed from the old provider before it is added to the new one.
     */
    private ICoverageProvider iCoverageProvider;
    /**
     * Latest data delivered by the provider. The listener writes it and paint and hover read it,
     * always under the lock on this; it stays null until the first delivery.
     */
    private CoverageData iCoverageData;

    /**
     * Forwards each data delivery to newData. Source changes are ignored, so the column only
     * changes when fresh data arrives.
     */
    private final ICoverageListener coverageListener = new ICoverageListener() {

        @Override
        public void newData(CoverageData coverageData) {
            CoverageColumn.this.newData(coverageData);
        }

        @Override
        public void newSource(Object newSource) {
        }
    };

    private ITextEditor editor;

    /**
     * Re-resolves the load unit when the editor's input changes, so the column follows a different
     * file opened in the same editor.
     */
    private final IPropertyListener editorPropertyListener = new IPropertyListener() {
        @Override
        public void propertyChanged(Object source, int propId) {
            if (getEditor() == source && propId == IEditorPart.PROP_INPUT)
                setEditorInput(getEditor().getEditorInput());
        }
    };

    private IPrologLoadUnitHandle unit;

    /**
     * Canonical file name used as the key into the data's by-file map; when it is null, no line
     * has coverage.
     */
    private IName localFile;

    /**
     * A null input leaves the current unit and file untouched. Otherwise the unit is replaced and
     * the column repainted with the new file's data.
     */
    protected void setEditorInput(final IEditorInput editorInput) {
        if (editorInput == null)
            Utils.noop();
        else {
            Utils.noop();
            setUnit(PrologLoadUnitModelManager.getLoadUnitHandle(editorInput));
            scheduleRedraw();
        }
    }

    /**
     * Prefers the workspace file's location and otherwise converts the unit URI to a path. The
     * path is canonicalised so that it matches the map keys. A null unit or an unresolvable path
     * leaves localFile null, so every line gets the default background.
     */
    private void setUnit(IPrologLoadUnitHandle unit) {
        IName lf = null;
        this.unit = unit;
        if (unit != null) {
            final IFile f = unit.getFile();
            IPath path;
            if (f != null)
                path = f.getLocation();
            else
                path = URIUtil.toPath(unit.getURI());
            if (path != null)
                lf = PrologCore.canonicalLocalFile(Name.makeName(path.toString()));
        }
        setLocalFile(lf);
    }

    /** Redraw task posted to the display thread by scheduleRedraw. */
    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    private final ColorRegistry colorRegistry;

    private void setLocalFile(IName lf) {
        this.localFile = lf;
    }

    private IName getLocalFile() {
        return localFile;
    }

    private IPrologLoadUnitHandle getUnit() {
        return unit;
    }

    /**
     * The redraw is posted rather than run directly, so painting happens on the display thread
     * whichever thread delivered the data.
     */
    protected void newData(CoverageData coverageData) {
        setCoverageData(coverageData);
        scheduleRedraw();
    }

    final private IPreferenceStore preferenceStore;

    /**
     * Does nothing until the column's control exists, for example when data arrives before
     * columnCreated.
     */
    private void scheduleRedraw() {
        final Control c = getControl();
        if (c != null)
            c.getDisplay().asyncExec(redrawRunnable);
    }

    /**
     * Uses the plug-in's shared preference store and colour registry, so colour changes made
     * elsewhere reach every open column.
     */
    public CoverageColumn() {
        preferenceStore = Plugin.getDefault().getPreferenceStore();
        colorRegistry = Plugin.getDefault().getColorRegistry();
    }

    /**
     * Positive hits pick the hit colour, or the non-determinate colour if any item on the line is
     * non-determinate. Zero hits pick the alert colour. Negative hits or no data fall back to the
     * default background. Example: items with 3 and 0 hits, one non-determinate, give 3 hits and
     * the non-determinate colour.
     */
    @Override
    protected Color computeBackground(int line) {
        final ICoverageLine lineData = getLineData(line);
        Color color = null;
        if (lineData != null)
            if (lineData.getHits() > 0) {
                if (! lineData.isDet())
                    color = getColor(PreferenceConstants.P_COVERAGE_NONDET_COLOR);
                else
                    color = getColor(PreferenceConstants.P_COVERAGE_HIT_COLOR);
            }
            else if (lineData.getHits() == 0)
                color = getColor(PreferenceConstants.P_COVERAGE_ALERT_COLOR);
            else
                Utils.noop();
        if (color == null)
            return super.computeBackground(line);
        else
            return color;
    }

    /**
     * Looks up a colour that setupColors has already placed in the registry; it asserts that the
     * key is one of COLOR_PROPERTIES.
     */
    private Color getColor(String colorName) {
        assert Arrays.asList(COLOR_PROPERTIES).contains(colorName);
        final Color c = colorRegistry.get(colorName);
        if (c == null) {
            Utils.noop();
            assert false;
        }
        return c;
    }

    @Override
    protected Color computeForeground(int line) {
        return super.computeForeground(line);
    }

    /**
     * Because showText is false, this returns null for every line, so paintLine draws only the
     * background.
     */
    @Override
    protected String computeText(int line) {
        final boolean showText = false;
        if(showText) {
            final ICoverageLine lineData = getLineData(line);
            if (lineData != null) {
                if (lineData.getHits() > 0)
                    return Long.toString(lineData.getHits());
                lineData.getHits();
            }
        }
        return null;
    }

    /**
     * Fills the full column width for the line's height, then draws any text right-aligned.
     * Example: width 40, inset 4 and text 12 px wide need 16, so the offset is 28. With width 10,
     * the text is drawn at 4 and the column is widened to 16 because 16 ≤ MAX_WIDTH.
     */
    @Override
    protected void paintLine(GC gc, int modelLine, int widgetLine, int linePixel,
                             int lineHeight)
    {
        gc.setBackground(computeBackground(modelLine));
        final int width = getWidth();
        gc.fillRectangle(0, linePixel, width, lineHeight);

        final String text = computeText(modelLine);
        if (text != null) {
            final Point extent = gc.textExtent(text);
            final int textPixelWidth = extent.x;
            gc.setForeground(computeForeground(modelLine));
            int offset;
            final int inset = getTextInset();
            final boolean rightAlign = true;
            if (rightAlign) {
                final int requiredWidth = inset + textPixelWidth;
                if (width >= requiredWidth)
                    offset = width - textPixelWidth;
                else {
                    offset = inset;
                    if (requiredWidth <= MAX_WIDTH) {
                        setWidth(requiredWidth);
                        redraw();
                    }
                }
            }
            else
                offset = inset;
            gc.drawString(text, offset, linePixel, true);
        }
    }

    @Override
    public IAnnotationHover getHover() {
        return super.getHover();
    }

    /**
     * Builds a fresh per-line summary from the current data. The data object's lock is held while
     * reading its map, so a writer locking the same object cannot change it mid-sum. Returns null
     * when there is no data, no local file, no entry for the file or no items on the line.
     */
    private ICoverageLine getLineData(int line) {
        final CoverageData data = getCoverageData();
        ICoverageLine lineData = null;
        if (data != null) {
            final IName f = getLocalFile();
            if (f != null) {
                synchronized (data) {
                    final Map<IName,Map<Long,CoverageItem[]>> map = data.getByFileMap();
                    final Map<Long,CoverageItem[]> linesMap = map.get(f);
                    if (linesMap != null) {
                        final CoverageItem[] items = linesMap.get((long)(line + 1));
                        if (items != null) {
                            // Sum the hits of all items on the line; any non-determinate item makes the line non-determinate
                            boolean nonDet = false;
                            long h = 0;
                            for (CoverageItem item : items) {
                                nonDet |= !item.isDet();
                                h += item.getHits();
                            }
                            final boolean isDet = !nonDet;
                            final long hits = h;
                            lineData = new ICoverageLine() {

                                @Override
                                public boolean isDet() {
                                    return isDet;
                                }

                                @Override
                                public long getHits() {
                                    return hits;
                                }
                            };
                        }
                    }
                }
            }
        }
        return lineData;
    }

    /*
     * @see IContributedRulerColumn#getDescriptor()
     */
    @Override
	public RulerColumnDescriptor getDescriptor() {
		return fDescriptor;
	}

    /*
     * @see IContributedRulerColumn#setDescriptor(RulerColumnDescriptor)
     */
    @Override
	public void setDescriptor(RulerColumnDescriptor descriptor) {
		// The descriptor can be set only once and never to null; a second call fails the
		// assertion.
		Assert.isLegal(descriptor != null);
		Assert.isTrue(fDescriptor == null);
		fDescriptor= descriptor;
	}

    /**
     * Adds only the colours that are missing from the registry, so values already registered,
     * possibly updated by others, are not overwritten with the stored preference.
     */
    private void setupColors() {
        for (String colorProperty:COLOR_PROPERTIES) {
            if (!colorRegistry.hasValueFor(colorProperty))
                colorRegistry.put(colorProperty, PreferenceConverter.getColor(preferenceStore, colorProperty));
        }
    }

    /*
     * @see IContributedRulerColumn#setEditor(ITextEditor)
     */
    @Override
	public void setEditor(ITextEditor editor) {
        // Must run on the display thread, and only once per column. The input listener is added
        // before the input is resolved. Then the column subscribes to the provider adapted from
        // the editor and replays its current data, so coverage shows at once instead of waiting
        // for the next delivery.
        assert Utils.expect(Display.getCurrent() != null);
        Assert.isLegal(editor != null);
        Assert.isTrue(this.editor == null);
        this.editor = editor;
        this.editor.addPropertyListener(editorPropertyListener);
        setEditorInput(this.editor.getEditorInput());

        // If the editor cannot be adapted to a provider, the column stays subscribed to nothing
        // and shows no coverage.
        setCoverageProvider(PrologCore.adaptTo(editor, ICoverageProvider.class));
        final ICoverageProvider provider = getCoverageProvider();
        if (provider != null) {
            final CoverageData data = provider.getData();
            if(data != null)
                coverageListener.newData(data);
        }
	}

    /*
     * @see IContributedRulerColumn#getEditor()
     */
    @Override
	public ITextEditor getEditor() {
        assert Utils.expect(Display.getCurrent() != null);
        return editor;
	}

    /**
     * The hover text reads the same line data as the colours. For example, 5 hits that are all
     * determinate give "5 hits", and 0 hits give "no hits". Negative hits or no data defer to the
     * default annotation hover.
     */
    private void setupHover() {
        final IAnnotationHover hover = new DefaultAnnotationHover() {
            @Override
            public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber) {
                final ICoverageLine lineData = getLineData(lineNumber);
                if (lineData != null) {
                    final long hits = lineData.getHits();
                    if (hits >= 0) {
                        if (hits > 0)
                            if (lineData.isDet())
                                return Long.toString(hits) + " hits";
                            else
                                return Long.toString(hits) + " hits, some non-determinate";
                        else
                            return "no hits";
                    }
                }
                return super.getHoverInfo(sourceViewer, lineNumber);
            }
        };
        setHover(hover);
    }

    /*
     * @see IContributedRulerColumn#columnCreated()
     */
    @Override
	public void columnCreated() {
        // Colours are seeded before the listener is added, so seeding does not trigger a redraw.
        // The starting width is 2 px and grows only when text needs more.
        setupColors();
        colorRegistry.addListener(colorRegistryListener);
        setWidth(2);
        setupHover();
    }

    /**
     * Schedules a redraw only for changes to this column's colour keys; other registry entries are
     * ignored.
     */
    private final IPropertyChangeListener colorRegistryListener = new IPropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            final String property = event.getProperty();
            if (property != null) {
                for (String p:COLOR_PROPERTIES)
                    if (p.equals(property)) {
                        scheduleRedraw();
                        break;
                    }
            }
        }
    };

    @Override
    public void columnRemoved() {
        // Releases everything this column subscribed to: the provider via
        // setCoverageProvider(null), the colour registry, and the editor if setEditor was called.
        setCoverageProvider(null);
        colorRegistry.removeListener(colorRegistryListener);
        if (editor != null)
            editor.removePropertyListener(editorPropertyListener);
    }

    protected void setCoverageProvider(ICoverageProvider coverageProvider) {
        // Must be called on the display thread; the lock on this also guards the provider against
        // concurrent readers.
        assert Utils.invariant(Display.getCurrent() != null);
        synchronized(this) {
            if (iCoverageProvider != null)
                iCoverageProvider.removeListener(coverageListener);
            this.iCoverageProvider = coverageProvider;
            if (iCoverageProvider != null)
                iCoverageProvider.addListener(coverageListener);
        }
    }

    public ICoverageProvider getCoverageProvider() {
        synchronized(this) {
            return iCoverageProvider;
        }
    }

    private void setCoverageData(CoverageData coverageData) {
        synchronized(this) {
            this.iCoverageData = coverageData;
        }
    }

    private CoverageData getCoverageData() {
        synchronized(this) {
            return iCoverageData;
        }
    }
}
