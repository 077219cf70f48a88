package se.melnenex.sicstus.epl.org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;

/**
 * The source container type (plugin.xml sourceContainerTypes, id
 * AbsolutePathSourceContainer.TYPE_ID) of AbsolutePathSourceContainer, which has no state: its
 * memento is an empty &lt;absolutePath/&gt; element.
 */
public class AbsolutePathSourceContainerType extends AbstractSourceContainerTypeDelegate {

	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		return new AbsolutePathSourceContainer();
	}

	public String getMemento(ISourceContainer container) throws CoreException {
		Document document = newDocument();
		document.appendChild(document.createElement("absolutePath"));
		return serializeDocument(document);
	}
}
