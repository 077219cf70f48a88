/*
 * Holds one coverage record for a clause. It carries the predicate reference, clause and line
 * numbers, hit count, determinism flag, its file and a related file array. Name, module and arity
 * are read through the predicate reference.
 */
package se.melnenex.sicstus.core.coverage;

import java.util.Arrays;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

public class CoverageItem {
    private final IQualifiedFunctorReference predRef;
    private final long clauseNo;
    private final long lineNo;
    private final long hits;
    private final boolean det;
    private final IName file;
    private final IName[] files;

    /**
     * With assertions enabled, the predicate reference, file and files must be non-null. The files
     * array is stored and returned without copying, so changes to it are shared with the caller.
     */
    public CoverageItem(IName file, IQualifiedFunctorReference predRef, long clauseNo, long lineNo, long hits, boolean det, IName[] files) {
        assert (predRef != null && file != null && files != null);
        this.predRef = predRef;
        this.hits = hits;
        this.det = det;
        this.clauseNo = clauseNo;
        this.lineNo = lineNo;
        this.file = file;
        this.files = files;
    }

    public IName[] getFiles() {
        return files;
    }

    public IQualifiedFunctorReference getPredRef() {
        return predRef;
    }

    /**
     * Reads through predRef, so it shares that reference's null behaviour; getModule and getArity
     * do the same.
     */
    public IName getName() {
        return getPredRef().getName();
    }

    public IName getModule() {
        return getPredRef().getModule();
    }

    public int getArity() {
        return getPredRef().getArity();
    }

    public long getClauseNo() {
        return clauseNo;
    }

    public long getLineNo() {
        return lineNo;
    }

    public long getHits() {
        return hits;
    }

    public boolean isDet() {
        return det;
    }

    public IName getFile() {
        return file;
    }

    @Override
    public String toString() {
        // Gives text such as "CoverageItem [predRef=..., clauseNo=2, lineNo=10, hits=5, det=true,
        // file=..., files=[...]]". The null checks drop predRef, file or files when assertions did
        // not stop null values in the constructor.
        final StringBuilder builder = new StringBuilder();
        builder.append("CoverageItem [");
        if (predRef != null) {
            builder.append("predRef=");
            builder.append(predRef);
            builder.append(", ");
        }
        builder.append("clauseNo=");
        builder.append(clauseNo);
        builder.append(", lineNo=");
        builder.append(lineNo);
        builder.append(", hits=");
        builder.append(hits);
        builder.append(", det=");
        builder.append(det);
        builder.append(", ");
        if (file != null) {
            builder.append("file=");
            builder.append(file);
            builder.append(", ");
        }
        if (files != null) {
            builder.append("files=");
            builder.append(Arrays.toString(files));
        }
        builder.append("]");
        return builder.toString();
    }

}
