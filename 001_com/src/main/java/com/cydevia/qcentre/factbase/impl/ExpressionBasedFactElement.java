/*
 * Holds a value fact whose value is computed from an OGNL expression evaluated against the
 * element's parent. The expression must be set before updateValue is called.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IDerivedValueFactElememt;
import com.cydevia.qcentre.factbase.expressions.Eval;
import com.cydevia.qcentre.internal.factbase.ValueFactElement;

public class ExpressionBasedFactElement extends ValueFactElement implements IDerivedValueFactElememt
{
	private String expression;

	public ExpressionBasedFactElement(String id, String provider, String type, String tag,
			IBaseElement parent)
	{
		super(id, provider, type, tag, parent);
	}

	public void updateValue()
	{
		try
		{
			// The expression is evaluated with the parent as root, so ${path} lookups run on the
			// parent. On failure the stack trace is printed and the previous value is kept.
			setValue(Eval.eval(getParent(), this.expression));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}
}
