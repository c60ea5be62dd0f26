/*
 * Builds fact base models and their elements through one shared instance. createFactBase makes the
 * top-level fact base. Each element method rejects a null parent with IllegalArgumentException,
 * then passes id, provider, type, tag and parent to the matching internal implementation.
 * Violation and structure elements need an IStructureElement parent, while value, trend and
 * expression-based elements accept any IBaseElement.
 */
package com.cydevia.qcentre.factbase.assemble;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IDerivedValueFactElememt;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.impl.ExpressionBasedFactElement;
import com.cydevia.qcentre.internal.factbase.FactBase;
import com.cydevia.qcentre.internal.factbase.StructureElement;
import com.cydevia.qcentre.internal.factbase.TrendValueFactElement;
import com.cydevia.qcentre.internal.factbase.ValueFactElement;
import com.cydevia.qcentre.internal.factbase.ViolationFactElement;

/**
 * Factory responsible for creating a fact base models.
 * 
 * 
 */
public class FactBaseFactory {

	// Singleton instance
	private static FactBaseFactory instance = new FactBaseFactory();

	/**
	 * Private, so getInstance is the only way to reach the factory.
	 */
	private FactBaseFactory(){
	}

	public static FactBaseFactory getInstance(){
		return instance;
	}

	public IFactBase createFactBase(String id, String artifactId, String tag){
		IFactBase factBase = new FactBase(id, artifactId, tag);
		return factBase;
	}

	public IViolationFactElement createViolationFactElement(String id, String provider, String type, String tag,
			IStructureElement parent){
		// The check comes before construction, so no element is ever built for a null parent.
		if(parent == null) {
			throw new IllegalArgumentException("parent argument is required");
		}
		IViolationFactElement violationFactElement = new ViolationFactElement(id, provider, type, tag, parent);
		return violationFactElement;
	}

	public IValueFactElement createValueFactElement(String id, String provider, String type, String tag,
			IBaseElement parent){
		if(parent == null) {
			throw new IllegalArgumentException("parent argument is required");
		}
		IValueFactElement valueFactElement = new ValueFactElement(id, provider, type, tag, parent);
		return valueFactElement;
	}

	public ITrendValueFactElement createTrendValueFactElement(String id, String provider, String type, String tag,
			IBaseElement parent){
		if(parent == null) {
			throw new IllegalArgumentException("parent argument is required");
		}
		ITrendValueFactElement valueFactElement = new TrendValueFactElement(id, provider, type, tag, parent);
		return valueFactElement;
	}

	public IDerivedValueFactElememt createExpressionBasedValueFactElement(String id, String provider, String type,
			String tag, IBaseElement parent, String expression){
		if(parent == null) {
			throw new IllegalArgumentException("parent argument is required");
		}
		ExpressionBasedFactElement valueFactElement = new ExpressionBasedFactElement(id, provider, type, tag,
				parent);
		// The expression is set after construction because the constructor takes only the common
		// element fields. It is passed on without a null or content check.
		valueFactElement.setExpression(expression);
		return valueFactElement;
	}

	public IStructureElement createStructureElement(String id, String provider, String type, String tag,
			IStructureElement parent){
		if(parent == null) {
			throw new IllegalArgumentException("parent argument is required");
		}
		// The fact base is taken from the parent, so a new structure element always joins the same
		// fact base as its parent.
		IStructureElement structureElement = new StructureElement(id, provider, type, tag, parent,
				parent.getFactBase());
		return structureElement;
	}

}
