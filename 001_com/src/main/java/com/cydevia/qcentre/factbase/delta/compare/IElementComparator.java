/*
 * Defines the three checks a comparator supplies: an id-level identity test with a matching hash,
 * and a deeper content test.
 */
package com.cydevia.qcentre.factbase.delta.compare;

import com.cydevia.qcentre.factbase.IBaseElement;

public interface IElementComparator
{
	public int hashCode(IBaseElement element1);
	
	public boolean compareInstance(IBaseElement element1, IBaseElement element2);

	public boolean compareContent(IBaseElement element1, IBaseElement element2);
}
