package se.melnenex.sicstus.epl.org.eclipse.cdt.debug.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/**
 * Source container for source names that are absolute file system paths. A file that the
 * workspace holds is returned as its workspace file(s), any other existing file as a
 * LocalFileStorage.
 */
public class AbsolutePathSourceContainer extends AbstractSourceContainer {

	/** Id of the source container type, declared in plugin.xml. */
	public static final String TYPE_ID = "se.melnenex.sicstus.containerType.absolutePath";

	public Object[] findSourceElements(String name) throws CoreException {
		if (name == null)
			return EMPTY;
		File file = new File(name);
		if (!file.isAbsolute() || !file.isFile())
			return EMPTY;
		List<Object> sources = new ArrayList<Object>();
		for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
			if (f.exists()) {
				sources.add(f);
				if (!isFindDuplicates())
					break;
			}
		}
		if (sources.isEmpty())
			sources.add(new LocalFileStorage(file));
		return sources.toArray();
	}

	public String getName() {
		return "Absolute File Path";
	}

	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AbsolutePathSourceContainer;
	}

	@Override
	public int hashCode() {
		return AbsolutePathSourceContainer.class.hashCode();
	}
}
