/*
 * Pairs a qualified predicate reference with the per-argument MetaInfo entries declared for it, as
 * a plain holder whose only behaviour is a short printed form.
 */
package se.melnenex.sicstus.core.model;

import java.util.Arrays;

import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

public class MetaPredicateIndicator {

    public enum Type {
        META, MODE, BLOCK, PSEUDO_META
    }

    private final IQualifiedFunctorReference predRef;
    /**
     * Stored as given without copying, so later changes to the caller's array show through
     * getArgIndicators.
     */
    private final MetaInfo[] argIndicators;

    public MetaPredicateIndicator(IQualifiedFunctorReference predRef,
            MetaInfo[] argIndicators) {
        assert predRef != null;
        assert argIndicators != null;
        this.predRef = predRef;
        this.argIndicators = argIndicators;
    }

    public IQualifiedFunctorReference getPredRef() {
        return predRef;
    }

    public MetaInfo[] getArgIndicators() {
        return argIndicators;
    }

    /**
     * Prints the reference and at most ten argument entries; an array of 12 shows only the first
     * ten.
     */
    @Override
    public String toString() {
        final int maxLen = 10;
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append(" [");
        if (predRef != null)
            builder.append(predRef).append(", ");
        if (argIndicators != null)
            builder.append(Arrays.asList(argIndicators).subList(0,
                    Math.min(argIndicators.length, maxLen)));
        builder.append("]");
        return builder.toString();
    }
}
