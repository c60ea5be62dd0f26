package com.cydevia.qcentre.factbase.delta;

import com.cydevia.qcentre.factbase.IFactElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility class to differentiate facts elements in the provided delta to lists of new, removed
 * and changed.
 * 
 * 
 */
public class FactsDeltaProcessor {
	private Collection newFacts = new ArrayList();
	private Collection removedFacts = new ArrayList();
	private Collection changedFacts = new ArrayList();

	/**
	 * The whole delta is walked here, so the three lists are fixed once construction finishes. A
	 * null delta fails at this point.
	 */
	public FactsDeltaProcessor(IElementDelta delta){
		delta.accept(new DeltaProcessor());
	}

	public IFactElement[] getNewFactElements(){
		return (IFactElement[]) newFacts.toArray(new IFactElement[newFacts.size()]);
	}

	public IFactElement[] getRemovedFactElements(){
		return (IFactElement[]) removedFacts.toArray(new IFactElement[removedFacts.size()]);
	}

	public IFactElement[] getChangedFactElements(){
		return (IFactElement[]) changedFacts.toArray(new IFactElement[changedFacts.size()]);
	}

	private class DeltaProcessor extends DeltaVisitor {

		private DeltaProcessor(){
			// true: phantom deltas are visited as well.
			super(true);
		}

		@Override
		public boolean visit(IElementDelta delta){
			// Only fact elements are collected; deltas for structure elements are just passed
			// through to their children.
			if(delta.getBaseElement() instanceof IFactElement){
				// Only the change type bits of the kind are matched, so extra direction or
				// pseudo-conflict bits (e.g. 0xB) do not keep a fact from being collected.
				switch(delta.getKind() & IElementDelta.CHANGE_TYPE_MASK){
					case IElementDelta.ADDITION:
						newFacts.add(delta.getBaseElement());
						break;

					case IElementDelta.DELETION:
						removedFacts.add(delta.getBaseElement());
						break;

					case IElementDelta.CHANGE:
						changedFacts.add(delta.getBaseElement());
						break;
					default:
						break;
				}
			}
			// Delegates so the children of every delta are still visited.
			return super.visit(delta);
		}

	}
}
