package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactBaseVisitor;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.Property;
import com.cydevia.qcentre.factbase.delta.compare.ElementComparatorsManager;
import com.cydevia.qcentre.factbase.impl.BaseElementDecorator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common state of the elements of a fact base: identity, parent and children, properties (held by
 * a nameless root property) and links. An element adds itself to its parent when it is made.
 * Elements are equal when the comparators judge them the same instance (same class, type and id),
 * which is how the Differencer matches the children of two fact bases.
 */
public abstract class AbstractBaseElement implements IBaseElement, Cloneable
{
    private String id;
    private final String provider;
    private final String type;
    @Nullable
    private final String tag;
    private IFactBase factBase;
    @Nullable
    private AbstractBaseElement parent;
    private List<IBaseElement> children = new ArrayList<IBaseElement>();
    private Property rootProperty = new Property("", null);
    private Set<String> links = new LinkedHashSet<String>();
    private boolean disposed;

    /**
     * @param tag null means the tag of the fact base
     * @param parent null only for the root element; a decorator stands for the element it wraps
     */
    protected AbstractBaseElement(String id, String provider, String type, @Nullable String tag,
            @Nullable IBaseElement parent, IFactBase factBase)
    {
        this.id = id;
        this.provider = provider;
        this.type = type;
        this.tag = tag;
        attach(parent, factBase);
    }

    private void attach(@Nullable IBaseElement parentElement, IFactBase base)
    {
        this.factBase = base;
        this.parent = unwrap(parentElement);
        if (this.parent != null)
        {
            this.parent.children.add(this);
        }
    }

    @Nullable
    private static AbstractBaseElement unwrap(@Nullable IBaseElement element)
    {
        while (element instanceof BaseElementDecorator)
        {
            element = ((BaseElementDecorator) element).getBaseElement();
        }
        return (AbstractBaseElement) element;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getTag()
    {
        return tag != null ? tag : factBase.getTag();
    }

    public String getProvider()
    {
        return provider;
    }

    public IFactBase getFactBase()
    {
        return factBase;
    }

    @Nullable
    public IBaseElement getParent()
    {
        return parent;
    }

    /**
     * The nearest ancestor that is a structure element; null for the root.
     */
    @Nullable
    public IStructureElement getStructuralParent()
    {
        IBaseElement element = parent;
        while (element != null && !(element instanceof IStructureElement))
        {
            element = element.getParent();
        }
        return (IStructureElement) element;
    }

    public IBaseElement[] getChildren()
    {
        return children.toArray(new IBaseElement[children.size()]);
    }

    /**
     * Looks the element up by id in the whole fact base; expressions call it as
     * findElement('id').
     */
    @Nullable
    public IBaseElement findElement(String elementId)
    {
        return factBase.findElement(elementId);
    }

    /**
     * An fpath is a '/'-separated path of child ids below this element; a step "*" matches every
     * child. "a/*" gives all children of the child "a"; an empty path gives this element.
     */
    public IBaseElement[] findByFPath(String path)
    {
        List<IBaseElement> current = new ArrayList<IBaseElement>();
        current.add(this);
        for (String step : path.split("/"))
        {
            if (step.isEmpty())
            {
                continue;
            }
            List<IBaseElement> next = new ArrayList<IBaseElement>();
            for (IBaseElement element : current)
            {
                for (IBaseElement child : element.getChildren())
                {
                    if (step.equals("*") || step.equals(child.getId()))
                    {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current.toArray(new IBaseElement[current.size()]);
    }

    public IBaseElement[] find(String fPath)
    {
        return findByFPath(fPath);
    }

    /**
     * The fact elements among the direct children.
     */
    public IFactElement[] listFacts()
    {
        return listFactsOfType(1, null, null);
    }

    /**
     * The fact elements below this one, children being at depth 1, down to maxRelationDepth (no
     * limit when negative), whose type matches the regular expression typePattern (any when null)
     * and, when valueType is given, that are value facts holding a value of that class.
     */
    public IFactElement[] listFactsOfType(int maxRelationDepth, @Nullable String typePattern, @Nullable Class valueType)
    {
        List<IFactElement> facts = new ArrayList<IFactElement>();
        collectFacts(this, 1, maxRelationDepth, typePattern, valueType, facts);
        return facts.toArray(new IFactElement[facts.size()]);
    }

    private static void collectFacts(IBaseElement element, int depth, int maxDepth, @Nullable String typePattern,
            @Nullable Class valueType, List<IFactElement> facts)
    {
        if (maxDepth >= 0 && depth > maxDepth)
        {
            return;
        }
        for (IBaseElement child : element.getChildren())
        {
            if (child instanceof IFactElement && (typePattern == null || child.getType().matches(typePattern))
                    && (valueType == null || child instanceof IValueFactElement
                            && valueType.isInstance(((IValueFactElement) child).getValue())))
            {
                facts.add((IFactElement) child);
            }
            collectFacts(child, depth + 1, maxDepth, typePattern, valueType, facts);
        }
    }

    /**
     * The nameless property whose nested properties are this element's properties.
     */
    @NotNull
    public Property getRootProperty()
    {
        return rootProperty;
    }

    public Property[] getProperties()
    {
        return rootProperty.getProperties();
    }

    @Nullable
    public Property getProperty(String propertyName)
    {
        return rootProperty.getProperty(propertyName);
    }

    /**
     * The value of the property, or defaultValue when the element has no property of that name.
     */
    public Object getPropertyValue(String propertyName, Object defaultValue)
    {
        Property property = rootProperty.getProperty(propertyName);
        return property != null ? property.getValue() : defaultValue;
    }

    public Object getPropertyValue(String propertyName)
    {
        return getPropertyValue(propertyName, null);
    }

    public void setProperty(String propertyName, Object value)
    {
        rootProperty.setProperty(propertyName, value);
    }

    public void removeProperty(String propertyName)
    {
        rootProperty.removeProperty(propertyName);
    }

    /**
     * Adds a copy of the property (see {@link Property#addProperty(Property)}).
     */
    public void addProperty(Property property)
    {
        rootProperty.addProperty(property);
    }

    public void addProperties(Property[] properties)
    {
        for (Property property : properties)
        {
            addProperty(property);
        }
    }

    public boolean hasProperties()
    {
        return rootProperty.hasProperties();
    }

    /**
     * In the order added; an id added twice is kept once.
     */
    public String[] getLinkedElementIds()
    {
        return links.toArray(new String[links.size()]);
    }

    public void addLink(String eid)
    {
        links.add(eid);
    }

    public boolean accept(IFactBaseVisitor visitor)
    {
        if (this instanceof IStructureElement)
        {
            return visitor.visit((IStructureElement) this);
        }
        return visitor.visit((IFactElement) this);
    }

    /**
     * Every child accepts the visitor, whatever the visits return.
     */
    public boolean traverseChildren(IFactBaseVisitor visitor)
    {
        for (IBaseElement child : getChildren())
        {
            child.accept(visitor);
        }
        return true;
    }

    /**
     * The copy has the same class and state, the id and links prefixed with parentId (a prefix
     * such as "core/"; null for none), copies of the properties, and hangs under parent in
     * parent's fact base. With deep the children are copied the same way.
     */
    public IBaseElement clone(IBaseElement parent, @Nullable String parentId, boolean deep)
    {
        String prefix = parentId != null ? parentId : "";
        AbstractBaseElement copy;
        try
        {
            copy = (AbstractBaseElement) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e); // cannot happen: the class is Cloneable
        }
        copy.id = prefix + id;
        copy.children = new ArrayList<IBaseElement>();
        copy.rootProperty = new Property(rootProperty);
        copy.links = new LinkedHashSet<String>();
        for (String link : links)
        {
            copy.links.add(prefix + link);
        }
        copy.disposed = false;
        copy.copyOwnState();
        copy.attach(parent, parent.getFactBase());
        if (deep)
        {
            for (IBaseElement child : getChildren())
            {
                child.clone(copy, prefix, true);
            }
        }
        return copy;
    }

    /**
     * Called on a fresh copy made by clone, for subclasses to copy mutable state they must not
     * share with the original.
     */
    protected void copyOwnState()
    {
    }

    /**
     * Takes the element and its children out of the fact base.
     */
    public void dispose()
    {
        if (parent != null)
        {
            parent.children.removeIf(child -> child == this);
            parent = null;
        }
        for (IBaseElement child : getChildren())
        {
            child.dispose();
        }
        disposed = true;
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IBaseElement && ElementComparatorsManager.compareInstance(this, (IBaseElement) obj);
    }

    @Override
    public int hashCode()
    {
        return ElementComparatorsManager.hashCode(this);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + id + " (" + type + ")";
    }
}
