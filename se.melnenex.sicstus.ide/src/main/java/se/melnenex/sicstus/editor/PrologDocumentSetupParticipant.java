/*
 * Installs the Prolog partitioner on documents under the partitioning id
 * se.melnenex.sicstus.prologpartitioner. setup and setupPartitioner do nothing when a partitioner
 * already exists for that id, so repeated setup keeps the first partitioner.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;

public class PrologDocumentSetupParticipant implements IDocumentSetupParticipant {
	
	/**
	 * One scanner instance is shared by every partitioner this class creates.
	 */
	private static PrologPartitionScanner fScanner= new PrologPartitionScanner();

	public PrologDocumentSetupParticipant() {
		super();
	}
	
	/*
	 * @see org.eclipse.core.filebuffers.IDocumentSetupParticipant#setup(org.eclipse.jface.text.IDocument)
	 */
	public void setup(IDocument document) {
		setupPartitioner(document);
	}
	
	public static void setupPartitioner(IDocument document) {
		if (PartitionUtils.getPartitioner(document, "se.melnenex.sicstus.prologpartitioner") == null) //$NON-NLS-1$
			PartitionUtils.setDocumentPartitioning(document, "se.melnenex.sicstus.prologpartitioner", createPrologPartitioner()); //$NON-NLS-1$
	}
	
	private static IDocumentPartitioner createPrologPartitioner() {
		// The partitioner takes its legal content types from the same scanner that produces the
		// partitions.
		return new FastPartitioner(fScanner, fScanner.getPartitionTypes());
	}
}
