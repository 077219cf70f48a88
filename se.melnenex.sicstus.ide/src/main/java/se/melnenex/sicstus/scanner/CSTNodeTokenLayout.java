/*
 * Base for layout tokens such as comments; recovery sets the recovered-subterms flag.
 */
package se.melnenex.sicstus.scanner;

public abstract class CSTNodeTokenLayout extends CSTNode {
    public CSTNodeTokenLayout(Token iLayout, boolean iRecovery) {
        super(iLayout, iRecovery ? FLAG_RECOVERED_SUBTERMS : 0);
    }
}
