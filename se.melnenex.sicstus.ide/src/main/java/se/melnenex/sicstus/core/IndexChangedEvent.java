/*
 * Immutable event that records which index phase finished, after merge or after indexing. Its
 * string form is the phase name.
 */
package se.melnenex.sicstus.core;

public class IndexChangedEvent {
    
    private final IndexChangeType type;
    
    public enum IndexChangeType {
        POST_MERGE, POST_INDEXING
        
    }
    
    public IndexChangedEvent(IndexChangeType type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        return this.getType().toString();
    }

    public IndexChangeType getType() {
        return type;
    }

}
