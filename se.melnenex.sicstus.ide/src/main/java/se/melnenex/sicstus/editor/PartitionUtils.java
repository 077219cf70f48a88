package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;

/**
 * Reads and installs document partitioners by partitioning id. Documents without
 * IDocumentExtension3 only have their single default partitioner.
 */
public class PartitionUtils {

    private PartitionUtils() {
    }

    /**
     * Returns the partitioner installed under the partitioning, or null if there is none.
     */
    public static IDocumentPartitioner getPartitioner(IDocument document, String partitioning) {
        if (document instanceof IDocumentExtension3) {
            return ((IDocumentExtension3) document).getDocumentPartitioner(partitioning);
        }
        return document.getDocumentPartitioner();
    }

    /**
     * Connects the partitioner to the document and installs it under the partitioning.
     */
    public static void setDocumentPartitioning(IDocument document, String partitioning,
                                               IDocumentPartitioner partitioner) {
        partitioner.connect(document);
        if (document instanceof IDocumentExtension3) {
            ((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
        } else {
            document.setDocumentPartitioner(partitioner);
        }
    }
}
