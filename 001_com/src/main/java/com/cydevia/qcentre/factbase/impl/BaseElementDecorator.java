/*
 * Wraps an IBaseElement and forwards every interface call to it unchanged, so subclasses can
 * override single methods while the rest behave like the wrapped element. The fact, structure,
 * value and violation decorators build on this class, reaching their narrower interface by casting
 * the element returned from getBaseElement. State such as properties, links and children lives in
 * the wrapped element, so changes made through the decorator land there. Calls such as clone and
 * findByFPath return whatever the wrapped element returns, so the results are not themselves
 * wrapped.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactBaseVisitor;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.Property;

public class BaseElementDecorator implements IBaseElement
{
	/**
	 * The wrapped element, set once by the constructor; a null here makes every forwarding call
	 * throw.
	 */
	private IBaseElement baseElement;

	public BaseElementDecorator(IBaseElement baseElement)
	{
		this.baseElement = baseElement;
	}

	public String getId()
	{
		return baseElement.getId();
	}

	public String getType()
	{
		return baseElement.getType();
	}

	public String getTag()
	{
		return baseElement.getTag();
	}

	public String getProvider()
	{
		return baseElement.getProvider();
	}

	public IFactBase getFactBase()
	{
		return baseElement.getFactBase();
	}

	public IBaseElement getParent()
	{
		return baseElement.getParent();
	}

	public IStructureElement getStructuralParent()
	{
		return baseElement.getStructuralParent();
	}

	public IBaseElement[] getChildren()
	{
		return baseElement.getChildren();
	}

	public Property[] getProperties()
	{
		return baseElement.getProperties();
	}

	public void addProperties(Property[] properties)
	{
		baseElement.addProperties(properties);
	}

	public void addProperty(Property property)
	{
		baseElement.addProperty(property);
	}

	public boolean hasProperties()
	{
		return baseElement.hasProperties();
	}

	public Object getPropertyValue(String key, Object defaultValue)
	{
		return baseElement.getPropertyValue(key, defaultValue);
	}

	public void setProperty(String key, Object value)
	{
		baseElement.setProperty(key, value);
	}

	public void removeProperty(String key)
	{
		baseElement.removeProperty(key);
	}

	public Property getProperty(String name)
	{
		return baseElement.getProperty(name);
	}

	public Object getPropertyValue(String key)
	{
		return baseElement.getPropertyValue(key);
	}

	/**
	 * The visitor is handed to the wrapped element, so any callbacks it makes receive the wrapped
	 * element rather than this decorator.
	 */
	public boolean accept(IFactBaseVisitor visitor)
	{
		return baseElement.accept(visitor);
	}

	public boolean traverseChildren(IFactBaseVisitor visitor)
	{
		return baseElement.traverseChildren(visitor);
	}

	/**
	 * Exposes the wrapped element so subclasses can cast it to their narrower interface.
	 */
	public IBaseElement getBaseElement()
	{
		return this.baseElement;
	}

	public void dispose()
	{
		baseElement.dispose();
	}

	public IBaseElement[] findByFPath(String fpath)
	{
		return baseElement.findByFPath(fpath);
	}

	public boolean isDisposed()
	{
		return baseElement.isDisposed();
	}

	public void addLink(String id)
	{
		baseElement.addLink(id);
	}

	public String[] getLinkedElementIds()
	{
		return baseElement.getLinkedElementIds();
	}

	public IBaseElement[] find(String path)
	{
		return baseElement.find(path);
	}

	/**
	 * The clone comes from the wrapped element and is not decorated.
	 */
	public IBaseElement clone(IBaseElement parent, String idPrefix, boolean deep)
	{
		return baseElement.clone(parent, idPrefix, deep);
	}

}
