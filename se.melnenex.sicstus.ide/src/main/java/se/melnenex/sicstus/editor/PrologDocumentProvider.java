/*
 * Connects Prolog editor inputs to file buffers and to Prolog load-unit working copies. The
 * constructor chains a forwarding provider so each new document gets the Prolog partitioning from
 * PrologDocumentSetupParticipant. createFileInfo resolves the input to an IPrologLoadUnitHandle
 * and finds or attaches a PrologAnnotationModel on the buffer. It then makes the unit a working
 * copy, passing that model as problem requestor when it implements IProblemRequestor, and stores
 * the unit in a LoadUnitInfo. disposeFileInfo discards the working copy, and getWorkingCopy reads
 * it back for a connected input.
 */
package se.melnenex.sicstus.editor;

import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.editors.text.ILocationProviderExtension;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;

import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologLoadUnitHandle;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class PrologDocumentProvider extends TextFileDocumentProvider
{
    private static final String PROLOG_ANNOTATION_MODEL_KEY = "se.melnenex.sicstus.PROLOG_ANNOTATION_MODEL_KEY";
    
    /**
     * The inner TextFileDocumentProvider does the file-buffer work. The ForwardingDocumentProvider
     * around it runs PrologDocumentSetupParticipant on each new document under the partitioning id
     * se.melnenex.sicstus.prologpartitioner, the same id the participant checks for.
     */
    public PrologDocumentProvider()
    {
        IDocumentProvider provider = new TextFileDocumentProvider();
        provider =
                new ForwardingDocumentProvider("se.melnenex.sicstus.prologpartitioner",
                        new PrologDocumentSetupParticipant(),
                        provider);
        setParentDocumentProvider(provider);
    }

    /**
     * File info that also carries the load-unit handle; createFileInfo sets unit only after
     * becomeWorkingCopy returns.
     */
    protected static class LoadUnitInfo extends FileInfo
    {
        /** The unit handle connected to this file info. */
        public IPrologLoadUnitHandle unit;
    }

    /**
     * Makes the superclass allocate LoadUnitInfo objects when it builds file info; createFileInfo
     * relies on this and returns null for any other FileInfo type.
     */
    protected FileInfo createEmptyFileInfo()
    {
        return new LoadUnitInfo();
    }

    /**
     * Returns null, leaving the input unconnected as a Prolog file, when no load unit can be made
     * for it or no Prolog annotation model can be used. Inputs are tried in order: workspace file
     * inputs, raw URIs, then adaptables that expose a location provider.
     */
    @Override
    protected FileInfo createFileInfo(Object element) throws CoreException
    {
        IPrologLoadUnitHandle unit = null;
        if (element instanceof IFileEditorInput)
        {
            final IFileEditorInput fileInput = (IFileEditorInput) element;
            unit = createPrologLoadUnit(fileInput.getFile());
        }
        else if (element instanceof URI)
        {
            final URI uri = (URI) element;
            assert Utils.tellme(); // Does this happen?
            unit = createPrologLoadUnit(uri);
        }
        else if (element instanceof IAdaptable)
        {
            final IAdaptable adaptable = (IAdaptable) element;
            ILocationProvider locationProvider = adaptable.getAdapter(ILocationProvider.class);
            // Prefers the extension interface, taken from the provider itself or adapted
            // separately, because it yields a URI directly; a plain provider gives only a path,
            // converted with URIUtil.toURI, and a null path leaves uri null.
            ILocationProviderExtension locationProviderExtension = 
                    (ILocationProviderExtension) (locationProvider instanceof ILocationProviderExtension ? locationProvider
                                                        : adaptable.getAdapter(ILocationProviderExtension.class));
            URI uri;
            if (locationProviderExtension != null)
            {
                uri = locationProviderExtension.getURI(element);
            }
            else if (locationProvider != null)
            {
                IPath path = locationProvider.getPath(element);
                uri = (path != null ? URIUtil.toURI(path) : null);
            }
            else
            {
                uri = null;
            }
            if (uri != null)
            {
                unit = createPrologLoadUnit(uri);
            }
        }
        if (unit == null)
        {
            assert String.valueOf(element).contains("FileRevisionEditorInput") || Utils.tellme();
            return null;
        }

        // Ensure we can handle FileInfo
        final FileInfo info = super.createFileInfo(element);
        if (!(info instanceof LoadUnitInfo))
        {
            assert Utils.tellme();
            return null;
        }

        LoadUnitInfo luInfo = (LoadUnitInfo) info;

        IProblemRequestor problemRequestor = null;

        // A PrologAnnotationModel on the buffer is used directly. Otherwise one is looked up or
        // attached under PROLOG_ANNOTATION_MODEL_KEY, so a later call for the same buffer reuses
        // the attached model instead of adding a second one.
        final IAnnotationModel annotationModel = luInfo.fTextFileBuffer.getAnnotationModel();
        PrologAnnotationModel prologAnnotationModel = null;

        if (annotationModel instanceof PrologAnnotationModel)
        {
            prologAnnotationModel = (PrologAnnotationModel) annotationModel;
        }
        if (prologAnnotationModel == null && annotationModel instanceof IAnnotationModelExtension)
        {
            final IAnnotationModelExtension annotationModelExtension;
            annotationModelExtension = (IAnnotationModelExtension) annotationModel;

            // We might have already attached a prolog annotation model
            // as an extension. If so, use that one.
            IAnnotationModel attachement = annotationModelExtension.getAnnotationModel(PROLOG_ANNOTATION_MODEL_KEY);
            if (attachement instanceof PrologAnnotationModel)
            {
                prologAnnotationModel = (PrologAnnotationModel) attachement;
            }
            // If no attached model, then attach a new one.
            if (prologAnnotationModel == null)
            {
                prologAnnotationModel = new PrologAnnotationModel();
                annotationModelExtension.addAnnotationModel(PROLOG_ANNOTATION_MODEL_KEY,
                                                            prologAnnotationModel);
            }
        }

        // We can only handle Prolog annotation models
        if (prologAnnotationModel == null)
        {
            // With no usable model, the info just created is released through the superclass
            // before null is returned.
            PluginLog.logError("Cannot handle AnnotationModel "
                               + (annotationModel == null ? "<<null>>" : annotationModel.toString()));
            super.disposeFileInfo(element, info);
            return null;
        }

        if (problemRequestor == null)
        {
            if (prologAnnotationModel instanceof IProblemRequestor)
            {
                problemRequestor = (IProblemRequestor) prologAnnotationModel;
            }
            else
            {
                assert Utils.tellme();
            }
        }
        else
        {
            assert Utils.tellme();
        }

        // The working copy is made only once the buffer and annotation model are ready, using the
        // superclass's progress monitor.
        unit.becomeWorkingCopy(problemRequestor, getProgressMonitor());
        luInfo.unit = unit;

        return luInfo;
    }

    /**
     * Both overloads return null when PrologCore.create yields anything other than a load-unit
     * handle, including null.
     */
    private IPrologLoadUnitHandle createPrologLoadUnit(URI uri)
    {
        Object element = PrologCore.create(uri);
        if (element instanceof IPrologLoadUnitHandle)
        {
            return (IPrologLoadUnitHandle) element;
        }
        return null;
    }

    private IPrologLoadUnitHandle createPrologLoadUnit(IFile file)
    {
        Object element = PrologCore.create(file);
        if (element instanceof IPrologLoadUnitHandle)
        {
            return (IPrologLoadUnitHandle) element;
        }
        return null;
    }

    @Override
    protected void disposeFileInfo(Object element, FileInfo info)
    {
        // Only LoadUnitInfo entries hold a working copy; it is discarded before the superclass
        // releases the info, pairing with becomeWorkingCopy in createFileInfo.
        if (info instanceof LoadUnitInfo)
        {
            LoadUnitInfo luInfo = (LoadUnitInfo) info;
            luInfo.unit.discardWorkingCopy();
        }
        super.disposeFileInfo(element, info);
    }

    /**
     * Returns the working copy of the Prolog element from the given editor
     * input, or <code>null</code> if there is no Prolog element corresponding
     * to the editor input.
     * 
     * @param element the editor input
     * @return the corresponding working copy, or <code>null</code> 
     */
    public IPrologLoadUnitHandle getWorkingCopy(Object element)
    {
        // getFileInfo has no entry for inputs that are not connected, and the instanceof test
        // turns that into a null result.
        FileInfo fileInfo = getFileInfo(element);
        if (fileInfo instanceof LoadUnitInfo)
        {
            LoadUnitInfo loadUnitInfo = (LoadUnitInfo) fileInfo;
            IPrologLoadUnitHandle unit = loadUnitInfo.unit;
            assert !(unit instanceof PrologLoadUnitHandle)
                    || ((PrologLoadUnitHandle) unit).isWorkingCopyDEBUG();
            return unit;
        }
        return null;
    }
}
