/*
 * Produces fresh variable names by counting upward from a start value and skipping any candidate
 * that is in the persistent forbidden set. Without a prefix, counter n becomes the letter A+n%26,
 * with n/26 appended when that is nonzero. With a prefix, the counter's decimal text is
 * concatenated onto the prefix. Each call advances the counter past every candidate it rejects.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashSet;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;

public class VariableNameGenerator {

    private final IName iPrefix;
    private int iCounter;
    private final PersistentHashSet<IName> iForbidden;

    public VariableNameGenerator(IName pPrefix, int pCounter, PersistentHashSet<IName> pForbidden) {
	iPrefix = pPrefix;
	iCounter = pCounter;
	iForbidden = pForbidden;
    }

    public VariableNameGenerator(IName pPrefix, PersistentHashSet<IName> pForbidden) {
	this(pPrefix, 0, pForbidden);
    }

    public VariableNameGenerator(PersistentHashSet<IName> pForbidden) {
	this(null, pForbidden);
    }

    // Invariant. If n is on the form starting from some nVar: n = {nVar, nVar+1, nVar+2, ...}
    //   n fresh if n not in forbidden.
    public IName generateName() {
	while (true) {
	    IName n = nextCandidateName();
	    if (!iForbidden.contains(n)) {
		return n;
	    }
	}
    }

    protected IName nextCandidateName() {
	final int n = iCounter++;
	if (iPrefix == null) {
	    // Example: n=27 gives "B" with i=1, so the name is B1, while n=0..25 give A..Z with no
	    // suffix.
	    String c = String.valueOf((char)('A' + (n % 26)));
	    final int i = n / 26;
	    return Name.makeName(i == 0 ? c : c + Integer.toString(i));
	}
	return iPrefix.concat(Name.makeName(Integer.toString(n)));
    }

    @Override
    public String toString() {
	StringBuilder b = new StringBuilder();
	b.append("VariableNameGenerator [");
	if (iPrefix != null) {
	    b.append(iPrefix);
	    b.append("+");
	}
	b.append(iCounter);
	b.append("]");
	return b.toString();
    }

}
