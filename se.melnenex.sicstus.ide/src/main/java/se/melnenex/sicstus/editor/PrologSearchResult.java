/*
 * Holds the matches of one PrologSearchQuery for the Eclipse search view; the label is built by
 * the query from the current match count, while tooltip, image and both match adapters are null.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

public class PrologSearchResult extends AbstractTextSearchResult
{
  protected final PrologSearchQuery iQuery;

  public PrologSearchResult(PrologSearchQuery query)
  {
    iQuery = query;
  }

  @Override
  public String getLabel()
  {
    // The label is built each time, so it follows the match count as matches are added.
    return iQuery.getResultLabel(getMatchCount());
  }

  @Override
  public String getTooltip()
  {
    return null;
  }

  @Override
  public ImageDescriptor getImageDescriptor()
  {
    return null;
  }

  @Override
  public ISearchQuery getQuery()
  {
    return iQuery;
  }

  @Override
  public IEditorMatchAdapter getEditorMatchAdapter()
  {
    return null;
  }

  @Override
  public IFileMatchAdapter getFileMatchAdapter()
  {
    return null;
  }

}
