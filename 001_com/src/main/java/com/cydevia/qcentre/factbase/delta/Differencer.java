/*
 * Compares two element trees and returns a tree of IElementDelta objects for the parts that
 * differ. traverse walks both sides at once and builds a tree of Nodes, each holding a change
 * code. Children are paired by equals/hashCode, and elements without children are compared by
 * content. Node.visit then turns every changed Node into an ElementDelta through visit(), linking
 * each delta to its parent's. A three-way mode with a common ancestor is present, but the public
 * entry point runs only the two-way mode.
 */
package com.cydevia.qcentre.factbase.delta;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.delta.compare.ElementComparatorsManager;
import com.cydevia.qcentre.internal.factbase.delta.ElementDelta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Differencer {

	/**
	 * One node per matched element, holding the ancestor, left and right counterparts and the
	 * change code traverse computed for them.
	 */
	static class Node {
		List fChildren;
		int fCode;
		Object fAncestor;
		Object fLeft;
		Object fRight;

		/**
		 * Builds the sentinel root, which has no elements and serves only as the parent of the top
		 * node.
		 */
		Node(){};
		/**
		 * Attaches itself to the parent at construction, so children keep the order in which
		 * traverse visits them, which is the HashSet's iteration order.
		 */
		Node(Node parent, Object ancestor, Object left, Object right){
			parent.add(this);
			fAncestor = ancestor;
			fLeft = left;
			fRight = right;
		}
		void add(Node child){
			if(fChildren == null)
				fChildren = new ArrayList();
			fChildren.add(child);
		}
		Object visit(Differencer visitor, Object parent, int level){
			// Skipping an unchanged node also skips its subtree. No change is lost, because any
			// child whose code has change-type bits marks its parent CHANGE.
			if(fCode == IElementDelta.NO_CHANGE)
				return null;
			// The delta made for this node becomes the parent passed to each child's visit.
			Object data = visitor.visit(parent, fCode, fAncestor, fLeft, fRight);
			if(fChildren != null){
				Iterator i = fChildren.iterator();
				while(i.hasNext()){
					Node n = (Node) i.next();
					n.visit(visitor, data, level + 1);
				}
				return data;
			}
			return data;
		}
	}

	private static Differencer instance = new Differencer();

	public static Differencer getInstance(){
		return instance;
	}

	private Differencer(){
	}

	public IElementDelta findDifferences(Object left, Object right){
		return findDifferences(false, null, null, left, right);
	}

	private IElementDelta findDifferences(boolean threeWay, Object data, Object ancestor, Object left, Object right){
		Node root = new Node();
		// root receives exactly one child node, the one for the top-level pair, and
		// findDifferences converts only that one.
		int code = traverse(threeWay, root, threeWay ? ancestor : null, left, right);
		if(code != IElementDelta.NO_CHANGE){
			List l = root.fChildren;
			if(l.size() > 0){
				Node first = (Node) l.get(0);
				return (IElementDelta) first.visit(this, data, 0);
			}
		}
		// Returns null when the two sides do not differ at all.
		return null;
	}

	private int traverse(boolean threeWay, Node parent, Object ancestor, Object left, Object right){

		//special handling for roots
		if(left instanceof IFactBase){
			// A fact base is compared through its root element, so callers can pass either a fact
			// base or an element.
			left = ((IFactBase) left).getRootElement();
		}
		if(right instanceof IFactBase){
			right = ((IFactBase) right).getRootElement();
		}

		Object[] ancestorChildren = getChildren(ancestor);
		Object[] rightChildren = getChildren(right);
		Object[] leftChildren = getChildren(left);

		int code = IElementDelta.NO_CHANGE;

		Node node = new Node(parent, ancestor, left, right);

		boolean content = true; //if further traversal causes no node change


		//loop over children of both sides in case some got deleted/added
		if((threeWay && ancestorChildren != null || !threeWay) && rightChildren != null && leftChildren != null){

			// Each map sends a child to that side's own instance, so one key taken from any side
			// finds its counterpart on the others through equals.
			Set allSet = new HashSet(20);

			Map ancestorSet = null;
			Map rightSet = null;
			Map leftSet = null;

			if(ancestorChildren != null){
				ancestorSet = new HashMap(10);
				for(Object ancestorChild : ancestorChildren){
					ancestorSet.put(ancestorChild, ancestorChild);
					allSet.add(ancestorChild);
				}
			}

			if(rightChildren != null){
				rightSet = new HashMap(10);
				for(Object rightChild : rightChildren){
					rightSet.put(rightChild, rightChild);
					allSet.add(rightChild);
				}
			}

			if(leftChildren != null){
				leftSet = new HashMap(10);
				for(Object leftChild : leftChildren){
					leftSet.put(leftChild, leftChild);
					allSet.add(leftChild);
				}
			}

			for(Iterator e = allSet.iterator(); e.hasNext();){
				Object keyChild = e.next();
				// Once any child exists, this node's code comes only from its children, so its own
				// content is not compared.
				content = false;
				// now try to match up counterparts
				Object ancestorChild = ancestorSet != null ? ancestorSet.get(keyChild) : null;
				Object leftChild = leftSet != null ? leftSet.get(keyChild) : null;
				Object rightChild = rightSet != null ? rightSet.get(keyChild) : null;
				// Example: left has children A and B, right has B and C. A is found only on the
				// left, giving DELETION, and C only on the right, giving ADDITION. B is compared
				// on both sides.
				int c = traverse(threeWay, node, ancestorChild, leftChild, rightChild);
				// Only child results with change-type bits count. The parent becomes CHANGE plus
				// the child's direction bits, and PSEUDO_CONFLICT is not passed upward.
				if((c & IElementDelta.CHANGE_TYPE_MASK) != 0){
					code |= IElementDelta.CHANGE;
					code |= c & IElementDelta.DIRECTION_MASK;
				}
			}
		}
		// content is still true when there were no children to match, or when only one side has
		// children (an addition or deletion).
		if(content){
			// No further messages coming from below, but this means that no
			// child existed, so we have no basis for comparison.
			code = compare(threeWay, ancestor, left, right);
		}
		node.fCode = code;
		return code;
	}

	/**
	 * Creates the delta item for a changed node.
	 */
	protected Object visit(Object data, int result, Object ancestor, Object left, Object right){
		return new ElementDelta((IElementDelta) data, result, (IBaseElement) ancestor, (IBaseElement) left, (IBaseElement) right);
	}

	/**
	 * Returns NO_CHANGE when nothing differs. In three-way mode it also sets LEFT or RIGHT to mark
	 * which side diverged from the ancestor, and adds PSEUDO_CONFLICT when both sides diverged but
	 * ended up equal. In two-way mode it returns only ADDITION, DELETION or CHANGE, with no
	 * direction bits.
	 */
	private int compare(boolean threeway, Object ancestor, Object left, Object right){
		int description = IElementDelta.NO_CHANGE;
		if(threeway){
			if(ancestor == null){
				if(left == null){
					if(right == null)
						; // no add or remove
					else
						description = IElementDelta.ADDITION | IElementDelta.RIGHT;
				}
				else{
					if(right == null)
						description = IElementDelta.ADDITION | IElementDelta.LEFT;
					else{
						description = IElementDelta.ADDITION | IElementDelta.RIGHT | IElementDelta.LEFT;
						if(contentsEqual(left, right))
							description |= IElementDelta.PSEUDO_CONFLICT;
					}
				}
			}
			else{
				if(left == null){
					if(right == null)
						description = IElementDelta.DELETION | IElementDelta.RIGHT | IElementDelta.LEFT
								| IElementDelta.PSEUDO_CONFLICT;
					else if(contentsEqual(ancestor, right))
						description = IElementDelta.DELETION | IElementDelta.LEFT;
					else
						// conflict (mod v del): assume modification
						description = IElementDelta.CHANGE | IElementDelta.RIGHT | IElementDelta.LEFT;
				}
				else{
					if(right == null){
						if(contentsEqual(ancestor, left))
							description = IElementDelta.DELETION | IElementDelta.RIGHT;
						else
							// conflict (del v mod): assume modification
							description = IElementDelta.CHANGE | IElementDelta.RIGHT | IElementDelta.LEFT;
					}
					else{
						boolean leftEqualsAncestor = contentsEqual(ancestor, left);
						boolean rightEqualsAncestor = contentsEqual(ancestor, right);
						if(leftEqualsAncestor && rightEqualsAncestor)
							; // No changes
						else if(leftEqualsAncestor && !rightEqualsAncestor)
							description = IElementDelta.CHANGE | IElementDelta.RIGHT;
						else if(!leftEqualsAncestor && rightEqualsAncestor)
							description = IElementDelta.CHANGE | IElementDelta.LEFT;
						else{
							description = IElementDelta.CHANGE | IElementDelta.RIGHT | IElementDelta.LEFT;
							if(contentsEqual(left, right))
								description |= IElementDelta.PSEUDO_CONFLICT;
						}
					}
				}
			}
		}
		else{
			if(left == null){
				if(right == null)
					; // no add or remove
				else
					description = IElementDelta.ADDITION;
			}
			else if(right == null)
				description = IElementDelta.DELETION;
			else if(!contentsEqual(left, right))
				description = IElementDelta.CHANGE;
		}
		return description;
	}

	/**
	 * return if the contents of the two objects are considered equal
	 * 
	 */
	protected boolean contentsEqual(Object input1, Object input2){
		// Identity short-circuits the comparison. Otherwise both inputs are cast to IBaseElement
		// and compared by the comparator manager.
		if(input1 == input2)
			return true;
		return ElementComparatorsManager.compareContent((IBaseElement) input1, (IBaseElement) input2);
	}

	protected Object[] getChildren(Object input){
		// Returns a fresh array of a structure element's children. Every other input, including
		// null, gives null, so traverse compares it as a single element.
		if(input instanceof IStructureElement){
			LinkedList children = new LinkedList();
			children.addAll(Arrays.asList(((IBaseElement) input).getChildren()));
			return children.toArray();
		}
		return null;
	}
}
