/*
 * Evaluates OGNL expressions against a fact base or any element, after rewriting ${path}
 * placeholders into findElement lookups on the root object. A custom method accessor registered
 * for Math adds a static sum function that totals arrays or collections. Any failure in parsing,
 * rewriting or evaluation is rethrown as an Exception that names the expression and keeps the
 * cause.
 */
package com.cydevia.qcentre.factbase.expressions;

import com.cydevia.qcentre.factbase.IFactBase;

import java.util.Collection;
import java.util.Map;

import ognl.MethodFailedException;
import ognl.ObjectMethodAccessor;
import ognl.Ognl;
import ognl.OgnlRuntime;

public class Eval
{

	/**
	 * Runs once when the class is initialized, so the sum accessor is in place before any eval
	 * call.
	 */
	static
	{
		OgnlRuntime.setMethodAccessor(Math.class, new Sum());
	}

	public static Object eval(IFactBase factbase, String expression) throws Exception
	{
		try
		{
			Object expressionTree = Ognl.parseExpression(preprocessExpression(expression));
			return Ognl.getValue(expressionTree, factbase);
		}
		catch(Exception e)
		{
			throw new Exception("exception thrown when evaluating expression:" + expression
					+ " cause:" + e.getLocalizedMessage(), e);
		}
	}

	public static Object eval(Object element, String expression) throws Exception
	{
		try
		{
			Object tree = Ognl.parseExpression(preprocessExpression(expression));
			return Ognl.getValue(tree, element);
		}
		catch(Exception e)
		{
			throw new Exception("exception thrown when evaluating expression:" + expression
					+ " cause:" + e.getLocalizedMessage(), e);
		}
	}

	private static String preprocessExpression(String expression)
	{
		// Replaces each ${path} with findElement('path').value and rescans from the start after
		// each replacement. For example, "${a/b} + 1" becomes "findElement('a/b').value  + 1". A
		// "${" with no closing brace makes substring throw, which eval wraps.
		int start = expression.indexOf("${");
		while(start != -1)
		{
			int end = expression.indexOf("}", start + 2);
			String left = expression.substring(0, start);
			String fPath = expression.substring(start + 2, end);
			String right = expression.substring(end + 1);
			expression = left + "findElement('" + fPath + "').value " + right;
			start = expression.indexOf("${");
		}
		return expression;
	}

	private static class Sum extends ObjectMethodAccessor
	{
		public Object callMethod(Map context, Object target, String methodName, Object[] args)
				throws MethodFailedException
		{
			return super.callMethod(context, target, methodName, args);
		}

		public Object callStaticMethod(Map context, Class targetClass, String methodName,
				Object[] args) throws MethodFailedException
		{
			// Only sum is intercepted, and only its first argument is used; every other static
			// Math call goes to the default accessor.
			if("sum".equals(methodName))
			{
				return sum(args[0]);
			}
			return super.callStaticMethod(context, targetClass, methodName, args);
		}

		private static Object sum(Object arg)
		{
			// The total starts as Long 0 and is added to element by element. Collections are
			// turned into arrays first, and any other argument yields null.
			if(arg instanceof Object[])
			{
				Object[] args = (Object[]) arg;
				Number sum = new Long(0);
				for(Object element : args)
				{
					sum = sum(sum, getNumber(element));
				}
				return sum;
			}
			if(arg instanceof Collection)
			{
				return sum(((Collection) arg).toArray());
			}
			return null;
		}

		private static Number getNumber(Object object)
		{
			String s = object.toString();
			// A string form without a dot is parsed as Long and one with a dot as Double; a
			// non-numeric string makes the parse throw.
			if(s.indexOf(".") < 0)
			{
				return Long.parseLong(object.toString());
			}
			return Double.parseDouble(object.toString());
		}

		private static Number sum(Number numA, Number numB)
		{
			// The sum stays Long only while both operands are Long; once a Double appears it
			// becomes Double. For example, 1, 2, 3.5 gives Long 1, Long 3, then Double 6.5.
			if(numA instanceof Long && numB instanceof Long)
			{
				return new Long(numA.longValue() + numB.longValue());
			}
			return new Double(numA.doubleValue() + numB.doubleValue());
		}
	}

}
