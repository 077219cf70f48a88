/*
 * An immutable value pairing a symbol name with an optional language name. equals and hashCode
 * combine both fields and treat two null fields as matching. Two references are therefore equal
 * only when both fields match and the classes are identical. toString shows the language in
 * parentheses only when it is set.
 */
package se.melnenex.sicstus.scanner;

public class ExternalSymbolReference implements IExternalSymbolReference {

    private final IName iName;

    private final IName iLanguage;

    public ExternalSymbolReference(final IName name, final IName language) {
        iName = name;
        iLanguage = language;
    }

    /**
     * The one-argument form leaves the language null, which equals, hashCode and toString all
     * handle.
     */
    public ExternalSymbolReference(final IName name) {
        this(name, null);
    }

    @Override
    public IName getName() {
        return iName;
    }

    @Override
    public IName getLanguage() {
        return iLanguage;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, where a null field adds 0: with no language,
        // result is 31 after the first step, then 31*31 + name hash = 961 + name hash.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((iLanguage == null) ? 0 : iLanguage.hashCode());
        result = prime * result + ((iName == null) ? 0 : iName.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes instead of using instanceof keeps equals symmetric if a subclass
        // adds fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExternalSymbolReference other = (ExternalSymbolReference) obj;
        if (iName == null) {
            if (other.iName != null) {
                return false;
            }
        } else if (!iName.equals(other.iName)) {
            return false;
        }
        if (iLanguage == null) {
            if (other.iLanguage != null) {
                return false;
            }
        } else if (!iLanguage.equals(other.iLanguage)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ExternalSymbolReference [" + iName
                + ((iLanguage != null) ? " (" + iLanguage + ")" : "") + "]";
    }

}
