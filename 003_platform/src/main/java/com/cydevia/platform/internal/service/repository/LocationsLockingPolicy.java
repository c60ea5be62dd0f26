/*
 * Decides whether a revision's location changes overlap those of previous revisions. It collects
 * every from and to location of the current changes, then passes each previous change through
 * PullingJob.processResourceChange with a listener that only records whether it was called,
 * stopping at the first hit. Both sides are wrapped so that work item XML files count as their
 * work item folder, which makes edits to different files of the same work item collide. The single
 * instance holds no state; each call uses its own set and listener.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.internal.service.repository.listeners.job.PullingJob;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Locking policy based on changed locations. Comment, work record and workitem.xml files of a work item
 * are treated as changes of the work item folder itself.
 */
public class LocationsLockingPolicy implements RevisionResourcesLock.ILockingPolicy {

	public static final LocationsLockingPolicy INSTANCE = new LocationsLockingPolicy();
	
	/**
	 * Any callback sets affected and nothing resets it, so each check needs a fresh listener.
	 */
	private static class LockingListener implements IFileChangesListener {

		public boolean affected = false;
		
		@Override
		public void resourceCopied(ILocation locFrom,
				ILocation locTo) {
			affected = true;			
		}

		
		@Override
		public void resourceRemoved(ILocation loc) {
			affected = true;			
		}

		
		@Override
		public void resourceModified(ILocation loc) {
			affected = true;			
		}

		
		@Override
		public void resourceMoved(ILocation locFrom,
				ILocation locTo) {
			affected = true;			
		}

		
		@Override
		public void resourceCreated(ILocation loc) {
			affected = true;
		}
		
	}
	
	/**
	 * Location change that maps work item XML files to their work item folder.
	 */
	private static class WiAwareLocChange implements ILocationChangeMetaData {

		private final ILocationChangeMetaData proxied;
		
		public WiAwareLocChange(ILocationChangeMetaData proxied) {
			super();
			this.proxied = proxied;
		}

		
		/**
		 * Only the from and to locations are remapped; all flags are passed through from the
		 * wrapped change.
		 */
		@Override
		public ILocation getChangeLocationFrom() {
			return modifyXMLWorkitemLocation(proxied.getChangeLocationFrom());
		}

		
		@Override
		public ILocation getChangeLocationTo() {
			return modifyXMLWorkitemLocation(proxied.getChangeLocationTo());
		}

		
		@Override
		public boolean isCopied() {
			return proxied.isCopied();
		}

		
		@Override
		public boolean isCreated() {
			return proxied.isCreated();
		}

		
		@Override
		public boolean isModified() {
			return proxied.isModified();
		}

		
		@Override
		public boolean isMoved() {
			return proxied.isMoved();
		}

		
		@Override
		public boolean isRemoved() {
			return proxied.isRemoved();
		}
		
	}

	/**
	 * A null location is returned as null, because isXMLWorkitemLocation rejects it.
	 */
	private static ILocation modifyXMLWorkitemLocation(ILocation loc) {
		return isXMLWorkitemLocation(loc) ? loc.getParentLocation() : loc;
	}
	
	
	/**
	 * Matches only a non-global location with .cydevia/tracker/workitems somewhere in its path
	 * whose last component is comment-*, workrecord-* or workitem.xml. For example,
	 * x/.cydevia/tracker/workitems/w/comment-1 is mapped to its parent
	 * x/.cydevia/tracker/workitems/w.
	 */
	private static boolean isXMLWorkitemLocation(ILocation location) {
		if (location == null) {
			return false;
		}
		// This cheap test rules out most locations before the component sequence is searched.
		if (!location.containsComponent(".cydevia")) {
			return false;
		}
		// A global location is an absolute one whose first component is .cydevia; it is never
		// mapped to its parent.
		boolean global = !location.isRelative() && ".cydevia".equals(location.getFirstComponent());
		String name = location.getLastComponent();

		boolean rightSequence = location.containsComponentSequence(".cydevia/tracker/workitems");
		if (!global && rightSequence && name.startsWith("comment-")) {
			return true;
		}
		if (!global && rightSequence && name.startsWith("workrecord-")) {
			return true;
		}
		if (!global && rightSequence && name.equals("workitem.xml")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Null locations are skipped; for example, a change with no to location adds only its from
	 * location.
	 */
	private static void addLocation(ILocation loc, Set locations) {
		if (loc != null) {
			locations.add(loc);
		}
	}
	
	
	private LocationsLockingPolicy() {
		// singleton
	}


	@Override
	public boolean isAnyOfLocationsAffectedByPrevious(Collection locChanges, Collection previousLocChanges) {
		// The initial capacity is twice the number of changes, because each change adds at most
		// two locations.
		Set locations = new HashSet(locChanges.size() << 1);
		for (Iterator iter = locChanges.iterator(); iter.hasNext();) {
			ILocationChangeMetaData change = new WiAwareLocChange((ILocationChangeMetaData) iter.next());
			addLocation(change.getChangeLocationFrom(), locations);
			addLocation(change.getChangeLocationTo(), locations);
		}
		LockingListener listener = new LockingListener();
		boolean affected = false;
		// The loop stops at the first previous change that fires the listener; with no previous
		// changes the result is false.
		for (Iterator prevIter = previousLocChanges.iterator(); !affected && prevIter.hasNext();) {
			 // processResourceChange compares the wrapped change with the collected locations and
			 // decides whether to call the listener; the listener itself only records that it was
			 // called.
			 PullingJob.processResourceChange(listener, locations, new WiAwareLocChange((ILocationChangeMetaData) prevIter.next()));
			 affected |= listener.affected;
		}
		return affected;
	}
	
}
