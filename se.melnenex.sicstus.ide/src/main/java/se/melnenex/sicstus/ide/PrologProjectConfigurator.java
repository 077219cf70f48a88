/*
 * Makes folders that hold Prolog source or SPIDER data files importable as Prolog projects by
 * adding the Prolog nature. findConfigurableLocations walks the file system depth-first and asks
 * the platform content type manager about each file's name and contents. On the first match it
 * stops and reports the import root. shouldBeAnEclipseProject looks only for the SPIDER data file.
 * configure then writes the nature into the project description. The private canConfigure runs the
 * same content type test over workspace resources instead of disk files, and both searches depend
 * on getSpiderDataContentType, which throws when that type is not registered.
 */
package se.melnenex.sicstus.ide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.ui.wizards.datatransfer.ProjectConfigurator;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

/**
 * This class configures folders containing Prolog source files as Prolog projects.
 * 
 * I.e. it installs the Prolog Nature.
 */
public class PrologProjectConfigurator implements ProjectConfigurator {

    /**
     * Holds no state; the Utils.noop call is evaluated only when assertions are enabled.
     */
    public PrologProjectConfigurator() {
        assert Utils.noop();
    }

    /**
     * Returns an empty set when no file under root has either content type, including when the
     * walk is canceled before any match. Otherwise it returns a set holding only root: a match at
     * root/src/a.pl records root/src, and the method then returns {root}.
     */
    @Override
    public Set<File> findConfigurableLocations(File root, IProgressMonitor monitor) {
        // SubMonitor.convert accepts a null monitor, so the cancel check below works without a
        // caller-supplied monitor.
        SubMonitor pm = SubMonitor.convert(monitor);
        /*
         * Iterate through files: depth-first
         * 
         * For the first configurable file (where Prolog Nature can be added):
         * - add that file's directory
         * - then stop the walk (or skip sibling files when adding all candidates)
         */

        final IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
        final IContentType prologSourceContentType = PrologCore.getPrologSourceContentType();
        // Throws a RuntimeException here if the SPIDER data type is not registered, before any
        // file is read.
        final IContentType spiderDataContentType = getSpiderDataContentType();

        // Set.of throws if either lookup yields null or both yield the same type.
        final Set<IContentType> desiredContentTypes = Set.of(prologSourceContentType,
                spiderDataContentType);

        // Keeps parent directories in discovery order and stores each only once.
        final Set<Path> locationPaths = new LinkedHashSet<>();
        // With this false, the first matching file ends the whole walk; when true, the walk would
        // skip only that file's remaining siblings and go on collecting parent directories.
        final boolean addAllCandidates = false;
        {
            try {
                Files.walkFileTree(root.toPath(), new FileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws java.io.IOException
                    {
                        // Cancellation is checked only on entering a directory, so a cancel takes
                        // effect at the next directory, not the next file.
                        if (pm.isCanceled()) {
                            return FileVisitResult.TERMINATE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException
                    {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException
                    {
                        final String name = file.getFileName().toString();
                        final IContentType[] fileContentsTypes;
                        // When true, each file is opened and sniffed; otherwise only its name is
                        // matched.
                        final boolean useContents = true;
                        if (useContents) {
                            InputStream contents;
                            // Try-with-resources closes the stream before the matching loop, after
                            // the content types have been read.
                            try (InputStream contents_ = Files.newInputStream(file)) {
                                contents = contents_;
                                // The content type manager weighs both the stream contents and the
                                // file name, so a file can match on its contents alone.
                                fileContentsTypes = contentTypeManager.findContentTypesFor(contents,
                                        name);
                            }
                            catch (FileNotFoundException e) {
                                PluginLog.logError(e);
                                // A file that cannot be opened or read is logged and skipped, and
                                // the walk goes on.
                                return FileVisitResult.CONTINUE;
                            }
                            catch (java.io.IOException e) {
                                PluginLog.logError(e);
                                return FileVisitResult.CONTINUE;
                            }
                        }
                        else {
                            fileContentsTypes = contentTypeManager.findContentTypesFor(name);
                        }
                        for (IContentType ct : fileContentsTypes) {
                            for (IContentType desiredContentType : desiredContentTypes) {
                                // isKindOf also accepts subtypes of the desired types.
                                if (ct.isKindOf(desiredContentType)) {
                                    locationPaths.add(file.getParent());
                                    if (addAllCandidates) {
                                        return FileVisitResult.SKIP_SIBLINGS;
                                    }
                                    else {
                                        return FileVisitResult.TERMINATE;
                                    }
                                }
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException
                    {
                        // Entries whose attributes cannot be read are ignored, so one bad entry
                        // does not abort the walk.
                        return FileVisitResult.CONTINUE;
                    }

                });
            }
            catch (IOException e) {
                // An I/O failure of the walk itself is logged, and whatever was found up to that
                // point is still used.
                PluginLog.logError(e);
            }
        }

        final Set<File> locations = new LinkedHashSet<>();
        // An empty result means root is not offered for Prolog configuration.
        if (locationPaths.isEmpty()) {
            return Collections.emptySet();
        }
        // Root is always the first entry; the recorded directories are added only when
        // addAllCandidates is set.
        locations.add(root);
        if (addAllCandidates) {
            for (Path p : locationPaths) {
                locations.add(p.toFile());
            }
            return locations;
        }
        else {
            return locations;
        }
    }

    /**
     * @see org.eclipse.ui.wizards.datatransfer.ProjectConfigurator#shouldBeAnEclipseProject(org.eclipse.core.resources.IContainer,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public boolean shouldBeAnEclipseProject(IContainer container, IProgressMonitor monitor) {
        // With greedy false, only the SPIDER data file decides; a content scan by canConfigure is
        // never run from here.
        final boolean greedy = false;
        {
            // SPIDER_DATA_PATH is resolved relative to the container, so the file must sit at that
            // path inside it.
            if (container.getFile(PrologModelManager.SPIDER_DATA_PATH).exists()) {
                return true;
            }
        }
        if (greedy) {
            Set<IPath> ignoredPaths = Collections.emptySet();
            if (canConfigure(container, ignoredPaths, monitor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see org.eclipse.ui.wizards.datatransfer.ProjectConfigurator#getFoldersToIgnore(org.eclipse.core.resources.IProject,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public Set<IFolder> getFoldersToIgnore(IProject project, IProgressMonitor monitor) {
        // No folders are excluded from the import.
        assert Utils.noop();
        return Collections.emptySet();
    }

    public boolean canConfigure(final IProject project, final Set<IPath> ignoredPaths,
            final IProgressMonitor monitor)
    {
        // The cast selects the private IContainer overload; without it, overload resolution would
        // pick this IProject method again and recurse endlessly.
        return canConfigure((IContainer) project, ignoredPaths, monitor);
    }

    public void configure(final IProject project, final Set<IPath> ignoredPaths,
            final IProgressMonitor monitor)
    {
        SubMonitor pm = SubMonitor.convert(monitor);
        // Callers are expected to pass an empty set, and this is checked only when assertions are
        // enabled; the set is not otherwise used.
        assert Utils.expect(ignoredPaths != null && ignoredPaths.isEmpty());
        try {
            // A project that is already a Prolog project is left unchanged, so repeated calls add
            // nothing.
            if (PrologCore.isPrologProject(project)) {
                return;
            }
            final IProjectDescription desc = project.getDescription();
            assert Utils.expect(desc.getNatureIds().length == 0);
            // A LinkedHashSet keeps any existing natures in their order and prevents a duplicate
            // entry for the Prolog nature.
            LinkedHashSet<String> natures = new LinkedHashSet<String>(
                    Arrays.asList(desc.getNatureIds()));
            natures.add("se.melnenex.sicstus.ide.prologNature");
            desc.setNatureIds(natures.toArray(i -> new String[i]));
            // Writes the new nature list back to the project; a CoreException from this or
            // getDescription is logged, not rethrown.
            project.setDescription(desc, pm);
        }
        catch (CoreException e) {
            PluginLog.logError(e);
        }
    }

    /**
     * Return true if {@code container} holds a file of Prolog source or SPIDER data content type
     * (and the search was not canceled).
     */
    private static boolean canConfigure(final IContainer container, final Set<IPath> ignoredPaths,
            IProgressMonitor monitor)
    {
        SubMonitor pm = SubMonitor.convert(monitor);
        final IContentType prologSourceContentType = PrologCore.getPrologSourceContentType();
        final IContentType spiderDataContentType = getSpiderDataContentType();

        final Set<IContentType> desiredContentTypes = Set.of(prologSourceContentType,
                spiderDataContentType);

        // A one-element array lets the anonymous visitor set the result, since it cannot assign a
        // captured local.
        final boolean[] found = new boolean[1];
        try {
            container.accept(new IResourceProxyVisitor() {
                @Override
                public boolean visit(IResourceProxy proxy) throws CoreException {
                    // Once a match is found or the monitor is canceled, each later visit returns
                    // false at once and does not descend further.
                    if (found[0] || pm.isCanceled()) {
                        return false;
                    }
                    // Returning true for folders and the project lets the visit reach the files
                    // inside them.
                    if (proxy.getType() != IResource.FILE) {
                        return true;
                    }
                    IResource resource = proxy.requestResource();
                    if (resource instanceof IFile) {
                        IFile file = (IFile) resource;
                        final IContentDescription contentDescription;
                        // A null description or content type means the file has no known type; it
                        // is passed over.
                        contentDescription = file.getContentDescription();
                        final IContentType ct = contentDescription == null ? null : contentDescription
                                .getContentType();
                        if (ct == null) {
                            return true;
                        }
                        for (IContentType desiredContentType : desiredContentTypes) {
                            if (ct.isKindOf(desiredContentType)) {
                                found[0] = true;
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }, IResource.DEPTH_INFINITE, 0);
        }
        catch (CoreException e) {
            PluginLog.logError(e);
            // A failed traversal counts as not configurable.
            return false;
        }
        // A cancel that comes after a match still yields false.
        return found[0] && !pm.isCanceled();
    }

    public static IContentType getSpiderDataContentType()
    {
        final String contentTypeId = "se.melnenex.sicstus.contentTypeId.spiderData";
        IContentType contentType = Platform.getContentTypeManager().getContentType(contentTypeId);
        // An unregistered id is logged as an error and then raised unchecked, wrapping a
        // CoreException with the same status.
        if (contentType == null) {
            IStatus status = PluginLog.createStatus(IStatus.ERROR, 0, "No IContentType for \""
                    + contentTypeId + "\"", null);
            PluginLog.logError(status);
            throw new RuntimeException(new CoreException(status));
        }
        return contentType;
    }
}
