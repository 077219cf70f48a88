/*
 * Runs the partitioner that the document setup participant installs, and lists every partition
 * other than default code as "type:text". Each test can then state exactly which comments, quoted
 * atoms and strings it expects.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.jupiter.api.Test;

class PrologPartitionScannerTest {

    /**
     * This must match the partitioning the setup participant installs, because computePartitioning
     * rejects an unknown partitioning.
     */
    private static final String PARTITIONING = "se.melnenex.sicstus.prologpartitioner";

    /** Lists the non-code partitions as "type:text". */
    private static List<String> partitions(String text) throws Exception {
        final Document document = new Document(text);
        PrologDocumentSetupParticipant.setupPartitioner(document);
        final List<String> res = new ArrayList<>();
        for (ITypedRegion r : document.computePartitioning(PARTITIONING, 0, document.getLength(), false)) {
            if (!IDocument.DEFAULT_CONTENT_TYPE.equals(r.getType())) {
                res.add(r.getType() + ":" + document.get(r.getOffset(), r.getLength()));
            }
        }
        return res;
    }

    @Test
    void commentsQuotedAtomsAndCode() throws Exception {
        // A quote inside a block comment, a % inside a quoted atom and an escaped double quote
        // inside a string neither start nor end partitions. The line comment takes its newline,
        // and the trailing "bar." stays code.
        assertEquals(List.of("__prolog_block_comment:/* p('x') */",
                             "__prolog_quoted_atom:'a%b'",
                             "__prolog_string:\"s\\\"t\"",
                             "__prolog_line_comment:% done 'q\n"),
                     partitions("/* p('x') */\nfoo('a%b', X) :- X = \"s\\\"t\". % done 'q\nbar."));
    }

    @Test
    void characterCodesAndRadixNumbersStartNoQuote() throws Exception {
        // Only 'z' opens a quoted atom. The quotes in the character codes and in the radix number
        // do not.
        assertEquals(List.of("__prolog_quoted_atom:'z'"),
                     partitions("c(0'a, 0''', 0'\\n, 16'ff, 'z')."));
    }

    @Test
    void editingReusesThePartitioner() throws Exception {
        final Document document = new Document("a. % c\nb.");
        PrologDocumentSetupParticipant.setupPartitioner(document);
        PrologDocumentSetupParticipant.setupPartitioner(document);
        document.replace(0, 0, "/* ");
        assertEquals("__prolog_block_comment",
                     document.getPartition(PARTITIONING, 5, false).getType());
    }
}
