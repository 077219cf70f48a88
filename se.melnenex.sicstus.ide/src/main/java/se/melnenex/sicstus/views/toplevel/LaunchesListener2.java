/*
 * Relays launch manager events about one target launch to a subclass. Terminated and removed
 * events both go through removed(ILaunch[]), which unregisters the listener the first time the
 * target appears. Change events reach the abstract changed(ILaunch) only while the listener is not
 * done. The done flag is state shared across threads and is guarded by this object's monitor;
 * stopListening() sets it before it removes the listener from the launch manager.
 */
package se.melnenex.sicstus.views.toplevel;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener;
import org.eclipse.debug.core.ILaunchesListener2;

/**
 * Watches one target launch until it is done: changes of that launch go to changed(ILaunch), and
 * its termination or removal stops listening. done() runs exactly once.
 */
		  abstract
		      class LaunchesListener2 implements ILaunchesListener,
		      ILaunchesListener2
		  {
		      final ILaunchManager launchManager;
		      final ILaunch targetLaunch;
		      private boolean done=false;
		      public LaunchesListener2(ILaunch targetLaunch,
					       ILaunchManager launchManager)
		      {
			  this.targetLaunch = targetLaunch;
			  this.launchManager = launchManager;
		      }
		      public
		      void launchesTerminated(ILaunch[] launches)
		      {
			  removed(launches);
		      }
		      public
		      void launchesRemoved(ILaunch[] launches)
		      {
			  removed(launches);
		      }

		      public
		      void launchesAdded(ILaunch[] launches) { }
		      public
		      void launchesChanged(ILaunch[] launches)
		      {
			  changed(launches);
		      }

		      void changed(ILaunch[] launches)
		      {
			  for (ILaunch launch : launches) {
			      if ( launch == targetLaunch ) {
				  // Once the listener is done, change events for the target are dropped and the
				  // rest of the batch is not scanned.
				  if ( isDone() ) {
				      return;
				  }
				  changed(targetLaunch);
			      }
			  }
		      }
		      protected abstract
		      void changed(ILaunch targetLaunch);

		      private
		      void removed(ILaunch[] launches)
		      {
			  for (ILaunch launch : launches) {
			      if ( launch == targetLaunch ) {
				  if ( ! isDone() ) {
				      stopListening();
				  }
				  break;
			      }
			  }
		      }

		      protected
		      void stopListening()
		      {
			  setDone();
			  launchManager.removeLaunchListener(this);
		      }

		      public
		      void setDone()
		      {
			  boolean wasDone;
			  // Reading and setting the flag under one lock means that only the first of several
			  // concurrent callers sees false. done() then runs outside the lock, so the callback
			  // holds no monitor.
			  synchronized (this) {
			      wasDone=done;
			      done=true;
			  }
			  if ( ! wasDone ) {
			      done();
			  }
		      }
		      protected abstract
		      void done();

		      public
		      boolean isDone()
		      {
			  boolean done;
			  synchronized (this)
			      {
				  done=this.done;
			      }
			  return done;
		      }
		  }
