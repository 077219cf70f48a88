/*
 * Decorates workspace resources with an error or warning overlay based on the worst indexer
 * problem marker in or below them, and keeps those overlays current. The first label listener to
 * register installs a workspace listener. Each post-change delta is walked by the nested visitor,
 * which collects every resource whose indexer markers were added, removed or changed severity,
 * together with its ancestors. The collected set is sent as a label-change event from the
 * registered decorator instance on the UI thread, so viewers call decorate again and it recomputes
 * the overlay. dispose unregisters the workspace listener.
 */
package se.melnenex.sicstus.ide.plugin;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.utils.Utils;

/**
 * Lightweight decorator: decorate adds at most one overlay per element, and registering label
 * listeners drives installation of the workspace listener.
 */
@SuppressWarnings("deprecation")
public class PrologResourceLabelProvider extends LabelProvider implements ILightweightLabelDecorator {
  /**
   * Marker supertype; isSubtypeOf in isErrorDelta and findMaxProblemSeverity in decorate both
   * count its subtypes, so every indexer marker kind under this id affects overlays.
   */
  private static final String MARKER_BASE_TYPE = "se.melnenex.sicstus.ide.anyIndexerMarker";

  /**
   * Id under which the decorator manager knows this decorator; getDecoratorInstance uses it both
   * to check that the decorator is enabled and to fetch the live instance.
   */
  private final static String DECORATOR_ID = "se.melnenex.spider.decorator.resource";

  /**
   * Null until the first addListener and null again after dispose; read and written only while
   * holding this object's monitor.
   */
  private IResourceChangeListener iResourceListener;


  /**
   * Delta visitor that fills a caller-owned set with resources whose overlay may need redrawing;
   * one visitor serves one delta walk.
   */
  private static class ProjectErrorVisitor implements IResourceDeltaVisitor {
    private HashSet<IResource> fChangedElements;

    public ProjectErrorVisitor(HashSet<IResource> changedElements) {
      fChangedElements= changedElements;
    }

    /**
     * Returning false for a changed project that is no longer accessible, such as one just closed,
     * keeps the walk out of its children, and the project itself is not collected.
     */
    public boolean visit(IResourceDelta delta) throws CoreException {
      IResource res= delta.getResource();
      if (res instanceof IProject && delta.getKind() == IResourceDelta.CHANGED) {
        IProject project= (IProject) res;
        if (!project.isAccessible()) {
          return false;
        }
      }
      checkInvalidate(delta, res);
      return true;
    }

    /**
     * Added and removed resources always count, since appearing or vanishing can change the
     * maximum severity their parents show.
     */
    private void checkInvalidate(IResourceDelta delta, IResource resource) {
      int kind= delta.getKind();
      final boolean affectsError;
      if (kind == IResourceDelta.REMOVED || kind == IResourceDelta.ADDED) {
        affectsError= true;
      } else if (kind == IResourceDelta.CHANGED) {
        // A change only matters if it touches indexer problem markers.
        affectsError= isErrorDelta(delta);
      } else {
        affectsError= false;
      }
      // Ancestors are collected too because decorate uses an infinite-depth severity search, so a
      // folder's or project's overlay depends on its descendants.
      if (affectsError) {
        // Collect the resource and its ancestors up to the workspace root.
        while (true) {
          final int type= resource.getType();
          // The workspace root is never added; the loop ends there.
          if (type == IResource.ROOT) {
            break;
          }
          // Stopping at a resource already in the set is enough, since its ancestors were added in
          // the same loop. Example: changes to src/a.pl then src/b.pl add a.pl, src and the
          // project, then b.pl, stopping at src.
          final boolean added= fChangedElements.add(resource);
          if (added == false) {
            break;
          } 
          resource= resource.getParent();
        }
      }
    }

    /**
     * True when an indexer marker on this resource was added, removed, or kept with a new
     * severity; deltas without the MARKERS flag and changes to other marker types yield false.
     */
    private boolean isErrorDelta(IResourceDelta delta) {
      int flags= delta.getFlags();
      if ((flags & IResourceDelta.MARKERS) != 0) {
        IMarkerDelta[] markerDeltas= delta.getMarkerDeltas();
        for (int i= 0; i < markerDeltas.length; i++) {
          final String markerBaseType = MARKER_BASE_TYPE;
          if (markerDeltas[i].isSubtypeOf(markerBaseType)) {
            int kind = markerDeltas[i].getKind();
            if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) {
              return true;
            }
            // The marker delta holds the attributes from before the change and the marker holds
            // the current ones, with -1 for a missing severity. Example: a warning raised to error
            // compares 1 with 2 and returns true; a message-only edit compares 2 with 2 and is
            // ignored.
            int prevSeverity = markerDeltas[i].getAttribute(IMarker.SEVERITY, -1);
            int currSeverity= markerDeltas[i].getMarker().getAttribute(IMarker.SEVERITY, -1);
            if (currSeverity != prevSeverity) {
              return true;
            }
          }
        }
        return false;
      }
      return false;
    }
  }


  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.LabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
   */ 
  public void addListener(ILabelProviderListener listener) {
    // The workspace listener is installed lazily here, so no resource events are processed until a
    // viewer starts listening for label changes.
    ensureResourceListenerInstalled();
    super.addListener(listener);
  }

  private void ensureResourceListenerInstalled() {
    // Holding the lock makes the null check and install one step, so concurrent addListener calls
    // register only one workspace listener.
    synchronized (this) {
      if (iResourceListener == null) {
        IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
          public void resourceChanged(IResourceChangeEvent event) {
            // isListenerAttached comes from the JFace event manager base; events arriving when no
            // label listener is registered are dropped.
            if (!isListenerAttached()) { 
              assert Utils.noop(); // OK, just slightly out of date event
              return; 
            }
            // A fresh set per event, so the visitor's early stop on already-seen resources applies
            // only within one delta.
            final HashSet<IResource> changedElements = new HashSet<IResource>();
            try {
              IResourceDelta delta= event.getDelta();
              if (delta != null) {
                ProjectErrorVisitor visitor = new ProjectErrorVisitor(changedElements); 
                delta.accept(visitor);
              }
            } catch (CoreException e) {
              PluginLog.logError(e);
              // ignore this event
            }
            if (!changedElements.isEmpty()) { 
              refresh(changedElements);
            }
          }
        };
        iResourceListener = resourceChangeListener;
        // POST_CHANGE only, so each delta arrives after the workspace change, including marker
        // updates, is complete.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(iResourceListener,
            IResourceChangeEvent.POST_CHANGE);
      }
    }
  }


  private void removeResourceListener() {
    // The caller must already hold this monitor, as dispose does, so removal cannot interleave
    // with installation.
    assert Utils.invariant(Thread.holdsLock(this));
    if (iResourceListener != null) {
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(iResourceListener);
      iResourceListener = null;
    }
  }


  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.LabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
   */ 
  public void removeListener(ILabelProviderListener listener) {
    // Only the label listener is removed; the workspace listener stays registered until dispose.
    super.removeListener(listener);
  }
    

  /**
   * Returns null when the decorator is disabled or the manager's provider for that id is not of
   * this class.
   */
  public static PrologResourceLabelProvider getDecoratorInstance() {
    IDecoratorManager decoratorManager= PlatformUI.getWorkbench().getDecoratorManager();
    if (decoratorManager.getEnabled(DECORATOR_ID)) {
      IBaseLabelProvider baseLbl= decoratorManager.getBaseLabelProvider(DECORATOR_ID);
      if (baseLbl instanceof PrologResourceLabelProvider) {
        return (PrologResourceLabelProvider) baseLbl;
      }
    }
    return null;
  }


  /**
   * The event's source is the manager's instance rather than this object, and a disabled decorator
   * means no refresh at all.
   */
  private void refresh(Collection<IResource> resources) {
    PrologResourceLabelProvider decorator= getDecoratorInstance();
    if (decorator == null) {
      // We may have disposed the listener. Just bail.
      assert Utils.noop();
      return;
    }
    // The array carries the collected resources and their ancestors, so viewers re-decorate only
    // those elements.
    final LabelProviderChangedEvent event= new LabelProviderChangedEvent(decorator, resources.toArray());
    // Listeners are notified on the UI thread.
    postAsyncUpdate(event);
  }
  
  private void postAsyncUpdate(final LabelProviderChangedEvent event) {
    // asyncExec queues the firing on the display thread and returns at once, so the resource
    // callback never waits on the UI.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {        
      public void run() {
        fireLabelProviderChanged(event);
      }
    });
  }


  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.LabelProvider#dispose()
   */ 
  public void dispose() {
    // Unregistering under the same lock used for installation keeps the field in step with the
    // workspace; a later addListener would install a new listener.
    synchronized (this) {
      removeResourceListener();
    }
    super.dispose();
  }


  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.LabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
   */ 
  public boolean isLabelProperty(Object element, String property) {
    return super.isLabelProperty(element, property);
  }


  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.ILightweightLabelDecorator#decorate(java.lang.Object, org.eclipse.jface.viewers.IDecoration)
   */ 
  @SuppressWarnings("unused")
  public void decorate(Object element, IDecoration decoration) {
    try {
      assert Utils.noop();
      IPrologLoadUnitHandle unit;
      PrologLoadUnitModel model;
      unit = null;
      model = null;
      final IResource resource;
      if (element instanceof IResource) {
        resource = (IResource)element;
      } else {
        resource = null;
      }
      final int severity;
      // Non-resource elements and inaccessible resources, such as those in closed projects, get no
      // overlay.
      if (resource != null && resource.isAccessible()) {
        final String markerBaseType = MARKER_BASE_TYPE;
        // Searches the resource and all its descendants and returns the highest severity among
        // matching markers, or -1 when there are none.
        severity = resource.findMaxProblemSeverity(markerBaseType, true,
            IResource.DEPTH_INFINITE);
      } else {
        severity = -1; // not accessible resource or not applicable
      }
      final String bottomLeftOvr;
      if (severity != -1) {
        assert Utils.noop();
        // Only error and warning map to image registry keys; info and any other value leave the
        // label without an overlay.
        switch (severity) {
        case IMarker.SEVERITY_ERROR:
          bottomLeftOvr = "IMG_OVR_OBJ_ERROR";
          break;
        case IMarker.SEVERITY_WARNING:
          bottomLeftOvr = "IMG_OVR_OBJ_WARNING";
          break;
        case IMarker.SEVERITY_INFO:
          assert Utils.noop();
          bottomLeftOvr = null;
          break;
        default:
          bottomLeftOvr = null;
        }
      } else {
        bottomLeftOvr = null;
      }
      boolean fooDebug = false;
      if (fooDebug && element instanceof IFile) {
        if (unit == null) {
          unit = PrologCore.adaptTo(element, IPrologLoadUnitHandle.class);
          assert Utils
              .expect(unit == null || (model = unit.getCachedModel()) != null);
        }
        final IPrologLoadUnitHandle unit0 = unit;
        if (unit0 != null) {
          model = unit0.getCachedModel();
        }
        final PrologLoadUnitModel model0 = model;
        if (model0 != null) {
          assert Utils.noop();
        }
        int count = 0;
      }
      if (bottomLeftOvr != null) {
        // The key must be registered in the plugin's image registry; a missing descriptor just
        // means no overlay.
        ImageDescriptor overlayDescriptor = Plugin.getDefault().getImageRegistry().getDescriptor(bottomLeftOvr);
        if (overlayDescriptor != null) {
          decoration.addOverlay(overlayDescriptor, IDecoration.BOTTOM_LEFT);
        }
      }
    } catch (CoreException e) {
      PluginLog.logError(e);
    }
  }

}
