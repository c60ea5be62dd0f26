package com.cydevia.qcentre.factbase.delta;

import com.cydevia.qcentre.factbase.IBaseElement;

/**
 * A kind is a bit set: the low two bits hold the change type, 0x4/0x8 the direction and 0x10 the
 * pseudo-conflict. For example, CHANGE|LEFT|RIGHT is 0x0F and adding PSEUDO_CONFLICT gives 0x1F.
 * CHANGE equals ADDITION|DELETION and equals CHANGE_TYPE_MASK, so test the kind with (kind &
 * CHANGE_TYPE_MASK) == CHANGE rather than a plain bit test. CONFLICTING and DIRECTION_MASK are
 * both 0xC.
 */
public interface IElementDelta {

	/**
	 * Delta kind constants.
	 */
	public static final int NO_CHANGE = 0x000;
	/**
	 * an added element
	 */
	public static final int ADDITION = 0x001;
	/**
	 * removed element
	 */
	public static final int DELETION = 0x002;
	/**
	 * changed element
	 */
	public static final int CHANGE = 0x003;

	/**
	 * Change type constants. Changes are combined bitwise.
	 */
	public static final int CHANGE_TYPE_MASK = 0x003;
	/**
	 * Delta has changes in left tree
	 */
	public static final int LEFT = 0x004;
	/**
	 * Delta has changes in right tree
	 */
	public static final int RIGHT = 0x008;
	/**
	 * Direction constants. Changes are combined bitwise.
	 */
	public static final int CONFLICTING = LEFT | RIGHT;
	/**
	 * direction mask
	 */
	public static final int DIRECTION_MASK = LEFT | RIGHT;

	/**
	 * pseudo-conflict, value of the left equals to value of the right. Always combine with other change types.
	 */
	public static final int PSEUDO_CONFLICT = 0x010;

	/**
	 * Returns the changes to the element
	 */
	int getKind();

	/**
	 * Returns the enclosing element
	 * <p>
	 * <b>NOTE:</b> This only returns the containing delta, in other words, if you have a FactBase root folder, and a
	 * StructureElement beneath that, a ElementDelta would have the root ElementDelta class as its parent, and not the
	 * StructureElement ElementDelta.
	 * <p>
	 * 
	 * @see #getChildren()
	 */
	IElementDelta getParent();

	/**
	 * Returns a delta for each child containing changes
	 * <p>
	 * <b>NOTE:</b> This only returns a delta for its direct lineal descendent.
	 * 
	 * @see #getParent()
	 */
	IElementDelta[] getChildren();

	/**
	 * Returns if this delta contains any children delta
	 */
	boolean hasChildren();

	/**
	 * Returns the base element
	 * <ul>
	 * <li>If the change is a REMOVED, then the element which was removed is returned</li>
	 * <li>If the change is an ADDED, then the result is the ADDED element</li>
	 * <li>If it is a CHANGED, the result is the element containing the change</li>
	 * <li>Note that this returns a {@link IStructureElement} for CHANGED elements where some of the changes may be in
	 * the element's children.</li>
	 * </ul>
	 */
	IBaseElement getBaseElement();

	/**
	 * Returns the type of an associated element.
	 * 
	 * @see IBaseElement#getKind()
	 */
	String getType();

	/**
	 * Returns the id of an associated element.
	 * 
	 * @see IBaseElement#getId()
	 */
	String getId();

	/**
	 * Accepts the visitor with a traversal of the delta
	 * 
	 * @return - if the visitation was successful
	 */
	boolean accept(IDeltaVisitor visitor);

	/**
	 * Traverse children if we are visiting the children
	 */
	boolean traverseChildren(IDeltaVisitor visitor, boolean includePhantoms);

}
