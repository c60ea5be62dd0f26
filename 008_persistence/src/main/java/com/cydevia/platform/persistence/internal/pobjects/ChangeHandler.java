/*
 * Tracks a changed flag and passes change notices up to at most one owner listener. markChanged
 * notifies the owner before setting its own flag. addChangeGenerator makes this handler the owner
 * of any child that is an IChangeGenerator, and removeChangeGenerator clears that ownership, so
 * changes in children bubble up the chain. resetChanges clears only this handler's flag.
 */
package com.cydevia.platform.persistence.internal.pobjects;

import com.cydevia.platform.persistence.model.IChangeGenerator;
import com.cydevia.platform.persistence.model.IChangeListener;

/**
 * Common implementation of change handling.
 */
public class ChangeHandler implements IChangeGenerator, IChangeListener {
	
	private boolean isChanged = false;
	private IChangeListener owner = null;
	
	public ChangeHandler() {
	}

	public void markChanged() {
		if (owner != null) {
			owner.markChanged();
		}
		isChanged = true;
	}
	
	public void setChangeOwner(IChangeListener owner) {
		// An owner can only be set when none is set and only cleared when one is set. This keeps a
		// generator from belonging to two handlers at once.
		if (this.owner != null && owner != null) {
		    throw new IllegalStateException("This structure already has the owner!");
		}
		if (this.owner == null && owner == null) {
		    throw new IllegalStateException("Setting null owner twice!");
		}
		
		this.owner = owner;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void resetChanges() {
		this.isChanged = false;
	}
	
	public void addChangeGenerator(Object potentialGenerator) {
		if (potentialGenerator instanceof IChangeGenerator) {
			((IChangeGenerator) potentialGenerator).setChangeOwner(this);
		}
	}
	
	public void removeChangeGenerator(Object potentialGenerator) {
		if (potentialGenerator instanceof IChangeGenerator) {
			((IChangeGenerator) potentialGenerator).setChangeOwner(null);
		}
	}
}
