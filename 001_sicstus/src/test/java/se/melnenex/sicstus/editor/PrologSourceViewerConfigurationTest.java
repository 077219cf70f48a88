package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.scanner.Problem;

class PrologSourceViewerConfigurationTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                                          (p, m, args) -> answer.apply(m.getName(), args));
    }

    @Test
    void quickAssistOffersTheFixesOfTheProblemAtTheOffset() {
        final Document document = new Document("p :- q.\nr :- s.\n");
        final AnnotationModel annotations = new AnnotationModel();
        annotations.connect(document);
        final ICompletionProposal fix = new CompletionProposal("t", 5, 1, 1);
        final List<PrologSourceViewerConfiguration.PrologAssistContext> contexts = new ArrayList<>();
        final IError error = proxy(IError.class, (name, args) -> {
            switch (name) {
            case "isQuickFixable": return true;
            case "collectProposals":
                contexts.add((PrologSourceViewerConfiguration.PrologAssistContext) args[0]);
                return new ICompletionProposal[] { fix };
            case "getName": case "getMessage": return "undefined q/0";
            default: return false;
            }
        });
        annotations.addAnnotation(new PrologAnnotationModel.PrologProblemAnnotation(new Problem(error, 5, 1), Severity.ERROR),
                                  new Position(5, 1));
        final ISourceViewer viewer = proxy(ISourceViewer.class, (name, args) ->
            "getDocument".equals(name) ? document : "getAnnotationModel".equals(name) ? annotations : null);
        final IQuickAssistProcessor processor = new PrologSourceViewerConfiguration(null, new PreferenceStore(), null)
                .getQuickAssistAssistant(viewer).getQuickAssistProcessor();

        assertArrayEquals(new ICompletionProposal[] { fix }, processor.computeQuickAssistProposals(context(viewer, 6)));
        assertEquals(1, contexts.size());
        assertSame(document, contexts.get(0).getDocument());
        assertEquals(6, contexts.get(0).getOffset());
        assertNull(processor.computeQuickAssistProposals(context(viewer, 12)));
    }

    private static IQuickAssistInvocationContext context(ISourceViewer viewer, int offset) {
        return proxy(IQuickAssistInvocationContext.class, (name, args) ->
            "getSourceViewer".equals(name) ? viewer : "getOffset".equals(name) ? (Object) offset : (Object) (-1));
    }
}
