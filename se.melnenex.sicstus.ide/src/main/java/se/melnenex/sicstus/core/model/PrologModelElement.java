/*
 * Common base of the Prolog model tree: each element has a kind, a label, an image, a text offset
 * and length, and a parent, and most navigation here walks getParent links upward. The walk stops
 * at the load unit model or an element implementing IOverridesGetModel to find the model, at the
 * nearest clause or directive to find the enclosing text element, and at a clause, a Module:Body
 * term or the load unit to find the module context. Line lookups convert offsets through the
 * model's line map and report -1 when they fail. Sort keys are created lazily on first request.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.graphics.Image;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class PrologModelElement implements ITextLocated,
        IPrologElement {

    /**
     * Identity token for element kinds: it has no equals override, so two kinds match only when
     * they are the same instance, as with the KIND constants compared by == in getElement and
     * getAncestor.
     */
    public static final class Kind {
        private final String name;

        public Kind(String name) {
            this.name = name;
        }

        public String toString() {
            return name != null ? name : super.toString();
        }
    }

    public interface IPrologModelElementSortKey {
        /**
         * Returned by compareTo when two keys have no defined order; the default key returns it
         * for every object not equal to its element.
         */
        int INCOMPARABLE = -2;

        int compareTo(Object o);
    }

    public static final Object[] NO_CHILDREN = new Object[0];

    public abstract boolean hasChildren();

    public abstract Object[] getChildren();

    public abstract Object getParent();

    public Image getImage() {
        return getImage(getImageEssentials());
    }

    /**
     * Null by default; getImage hands it on to the plugin's image lookup.
     */
    public PrologModelElementImageEssentials getImageEssentials() {
        return null;
    }

    public Image getImage(PrologModelElementImageEssentials imageEssentials) {
        return Plugin.getDefault().getImage(imageEssentials);
    }

    public abstract Kind getKind();

    public abstract String getLabel();

    public String getLabel(IName referringModule) {
        return getLabel();
    }

    public abstract int getOffset();

    public int getExclusiveEnd() {
        return RegionUtils.exclusiveEnd(getOffset(), getLength());
    }

    public abstract int getLength();

    public IRegion getRegion() {
        return new Region(getOffset(), getLength());
    }

    /**
     * Looks up the line of this element in the document line map.
     * 
     * @return the line number of the start of this element, or -1 if it
     *         cannot be determined.
     */
    public int getLine() {
        try {
            final int offset = getOffset();
            // A negative offset skips the lookup and ends at -1, as do the logged location and
            // core exceptions.
            if (offset >= 0)
                return getModel().getLineOfOffset(offset);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        assert Utils.tellme();
        return -1;
    }

    /**
     * Looks up the lines of this element in the document line map.
     * 
     * @return the number of lines this element spans, or -1 if it cannot be
     *         determined.
     */
    public int getLineCount() {
        try {
            final int offset = getOffset();
            final int inclusiveEnd = RegionUtils.inclusiveEnd(offset,
                    getLength());
            if (offset >= 0 && inclusiveEnd >= 0) {
                final int firstLine = getModel().getLineOfOffset(offset);
                final int lastLine = getModel().getLineOfOffset(inclusiveEnd);
                return lastLine - firstLine + 1;
            }
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        assert Utils.tellme();
        return -1;
    }

    public int getFullOffset() {
        return getOffset();
    }

    public int getFullLength() {
        return getLength();
    }

    /**
     * @param offset
     *            is relative to the document
     */
    public abstract PrologModelElement getElement(int offset, Kind kind);

    /**
     * Helper function. Returns this element if the offset lies within it,
     * otherwise null.
     */
    protected PrologModelElement getElementDefault(int offset,
                                                   Kind kind) {
        // The range is half open: with offset 10 and length 5, offsets 10 to 14 return this
        // element and 15 returns null.
        if (getOffset() <= offset
                && offset < (getOffset() + getLength()))
            return this;
        return null;
    }

    public PrologLoadUnitModel getModel() {
        Object tmp = this;
        for (;;) {
            // The walk starts at the parent, so the first ancestor that overrides getModel or is
            // the load unit model decides the result; a parent that is not a model element ends
            // the walk with null.
            assert Utils.invariant(!(tmp instanceof IOverridesGetModel));
            tmp = ((PrologModelElement) tmp).getParent();
            if (tmp instanceof IOverridesGetModel)
                return ((IOverridesGetModel) tmp).getModel();
            else if (tmp instanceof PrologLoadUnitModel)
                return (PrologLoadUnitModel) tmp;
            else if (!(tmp instanceof PrologModelElement))
                break;
        }
        return null;
    }

    public PrologModelClause getParentClause() {
        Object tmp = this;
        for (;;) {
            // The check runs before moving up, so a clause returns itself; a null or non-element
            // parent ends the search with null.
            if (tmp instanceof PrologModelClause)
                return (PrologModelClause) tmp;
            else if (!(tmp instanceof PrologModelElement))
                break;
            tmp = ((PrologModelElement) tmp).getParent();
            if (tmp == null)
                break;
        }
        return null;
    }

    public PrologModelDirective getParentDirective() {
        Object tmp = this;
        for (;;) {
            // Same walk as getParentClause but for directives, so a directive returns itself.
            if (tmp instanceof PrologModelDirective)
                return (PrologModelDirective) tmp;
            else if (!(tmp instanceof PrologModelElement))
                return null;
            tmp = ((PrologModelElement) tmp).getParent();
            if (tmp == null)
                return null;
        }
    }

    /**
     * Searches up the chain of parents for nearest element matching kind (or this
     * element itself).
     * 
     * If there is no parent with matching kind, or if the chain contains
     * objects which is not PrologModelElement's, then null is returned.
     * 
     * @param kind
     *            the kind to look for
     */
    
    public PrologModelElement getAncestor(Kind kind) {
        PrologModelElement tmp = this;
        // This element is checked first; the walk returns null at the first parent that is not a
        // model element, null included.
        while (tmp.getKind() != kind) {
            final Object parent = tmp.getParent();
            if (!(parent instanceof PrologModelElement))
                return null;
            tmp = (PrologModelElement) parent;
        }
        return tmp;
    }

    /**
     * @return the module context in which the element is to be interpreted.
     */
    IName getModuleContext() {
        PrologModelElement tmpElement = this;
        final PrologModelElement modelElement = this;
        IName module = null;
        Object parent;
        while (true) {
            if (tmpElement == null)
                return null;
            parent = tmpElement.getParent();
            // Elements below a predicate node get no module context from this walk.
            if (parent instanceof PrologModelPredicate)
                return null;
            if (!(parent instanceof PrologModelElement))
                break;
            tmpElement = (PrologModelElement) parent;
            PrologModelTerm modelTerm = null;
            // The nearest enclosing clause decides: its own context if set, otherwise the module
            // in force at the clause's offset.
            if (tmpElement instanceof PrologModelClause) {
                final PrologModelClause modelClause = ((PrologModelClause) tmpElement);
                module = modelClause.getModuleContext();
                if (module == null) {
                    module = modelClause.getModel().getModuleContextAt(
                            modelClause.getOffset());
                }
                return module;
            }
            if (tmpElement instanceof PrologModelTerm)
                modelTerm = (PrologModelTerm) tmpElement;
            else
                continue;
            if (modelTerm != null) {
                final Term term = modelTerm.getTerm();
                // A term M:Body whose left argument is an atom fixes the module to M for
                // everything beneath it; other terms let the walk continue upward.
                if (term instanceof CompoundTerm) { // Foo:Body
                    final CompoundTerm ct = (CompoundTerm) term;
                    if (Name.COLON.equals(ct.getName()) && ct.getArity() == 2) {
                        final Term arg0 = ct.getArg(0);
                        if (arg0 instanceof AtomTerm)
                            return ((AtomTerm) arg0).getName();
                    }
                }
            }
        }
        // No clause or qualified term was found, so the element lies directly under the load unit,
        // as a directive does, and the module in force at its offset is used.
        if (parent instanceof PrologLoadUnitModel) {
            // stopped at a module-level definition (directive)
            final PrologLoadUnitModel tmp = (PrologLoadUnitModel) parent;
            assert Utils.invariant(modelElement.getModel() == tmp);
            return tmp.getModuleContextAt(modelElement.getOffset());
        } else {
            assert parent == null;
        }
        return module;
    }

    private volatile IPrologModelElementSortKey iSortKey;

    public IPrologModelElementSortKey getSortKey() {
        IPrologModelElementSortKey sortKey = iSortKey;
        if (sortKey == null) {
            sortKey = createSortKey();
            // Only the first created key is stored, so a key built by a racing thread does not
            // replace one already set.
            if (iSortKey == null) {
                iSortKey = sortKey;
            }
        }
        return sortKey;
    }

    /**
     * Used internally by getSortKey().
     */
    protected IPrologModelElementSortKey createSortKey() {
        return new IPrologModelElementSortKey() {
            public int compareTo(Object arg) {
                if (PrologModelElement.this.equals(arg))
                    return 0;
                return INCOMPARABLE;
            }
        };
    }

    /**
     * Whether the element has actual child model elements
     * 
     */
    public boolean hasChildren(IPrologLoadUnitHandle unit) {
        // currently no elements have unit-dependent children
        final boolean hasChildren = hasChildren();
        // Asserts that the unit-independent answer agrees with the number of children returned for
        // the unit.
        assert Utils.invariant(hasChildren == (getChildren(unit).length > 0));
        return hasChildren;
    }

    /**
     * @return the actual children of the model element
     */
    public Object[] getChildren(IPrologLoadUnitHandle unit) {
        // currently no elements have unit-dependent children
        return getChildren();
    }
    
    public boolean isRecovered() {
        // Reads the recovered flag of the scanned term of the nearest clause, or failing that the
        // nearest directive; with neither, the answer is false.
        PrologModelTextElement textElement = getTextElement();
        return textElement != null ? textElement.getTerm().getTerm().isRecovered() : false;
    }
    
    public PrologModelTextElement getTextElement() {
        PrologModelTextElement textElement = getParentClause();
        return textElement == null ? getParentDirective() : textElement;
    }
}
