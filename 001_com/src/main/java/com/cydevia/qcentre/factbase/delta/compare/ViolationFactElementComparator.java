/*
 * Extends the base content key with the violation's rule, so two violations with equal id and
 * properties still differ when their rules differ.
 */
package com.cydevia.qcentre.factbase.delta.compare;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;

public class ViolationFactElementComparator extends BaseElementComparator
{
	protected Object getContent(IBaseElement element)
	{
		if(element instanceof IViolationFactElement)
		{
			IViolationFactElement violationFactElement = (IViolationFactElement) element;
			// For example, "v1:[p]" with rule R becomes "v1:[p]:R".
			return super.getContent(element) + ":" + violationFactElement.getRule();
		}
		return super.getContent(element);
	}

}
