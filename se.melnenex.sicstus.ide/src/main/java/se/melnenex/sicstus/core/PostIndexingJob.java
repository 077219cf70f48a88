/*
 * Post-indexing job whose data is a PostIndexingEventJobData wrapping the given event. That data
 * is created on the constructing thread, which its sorted-unit getters then expect to be called
 * from.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.indexer.PostIndexChangedEvent;

/**
 * Post-indexing job driven by a PostIndexChangedEvent.
 * 
 */
final class PostIndexingJob extends AbstractPostIndexingJob {

    PostIndexingJob(PrologModelManager prologModelManager, String name,
            PostIndexChangedEvent postIndexingEvent,
            boolean collectProblemsForExternals) {
        super(prologModelManager, name,
                new PostIndexingEventJobData(prologModelManager, postIndexingEvent),
                collectProblemsForExternals);
    }
}
