/*
 * Base for comment nodes: it marks them as comments and requires subclasses to report the regions
 * of their opening and closing delimiters.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

public abstract class CSTNodeTokenComment extends CSTNodeTokenLayout {
    public CSTNodeTokenComment(Token iComment, boolean iRecovery) {
        super(iComment, iRecovery);
    }


    @Override
    public final boolean isComment() {
        return true;
    }

    public abstract IRegion getCommentStartRegion();

    public abstract IRegion getCommentEndRegion();

}
