package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IDerivedValueFactElememt;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactBaseVisitor;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A fact base: a tree of elements below one root structure element (id and type
 * {@link IFactBase#ROOT_ELEMENT_TYPE}, the tag of the fact base), addressed by id, artifact id and
 * tag. Element ids are unique within a fact base.
 */
public class FactBase implements IFactBase
{
    private String id;
    private final String artifactId;
    private String tag;
    private Date lastModificationTime = new Date();
    private final StructureElement rootElement;

    /**
     * @param tag null is kept as "", an untagged fact base
     */
    public FactBase(String id, String artifactId, @Nullable String tag)
    {
        this.id = id;
        this.artifactId = artifactId;
        setTag(tag);
        rootElement = new StructureElement(ROOT_ELEMENT_TYPE, null, ROOT_ELEMENT_TYPE, null, null, this);
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(@Nullable String buildLabel)
    {
        this.tag = buildLabel != null ? buildLabel : "";
    }

    public String getId()
    {
        return id;
    }

    public void setFactbaseId(String factbaseId)
    {
        this.id = factbaseId;
    }

    public Date getLastModificationTime()
    {
        return lastModificationTime;
    }

    public void setLastModificationTime(Date lastModificationTime)
    {
        this.lastModificationTime = lastModificationTime;
    }

    public IStructureElement getRootElement()
    {
        return rootElement;
    }

    /**
     * Every fact element of the fact base, at any depth.
     */
    public IFactElement[] listFacts()
    {
        return rootElement.listFactsOfType(-1, null, null);
    }

    /**
     * The fact elements at any depth whose type matches the regular expression.
     */
    public IFactElement[] listFactsOfType(String factType)
    {
        return rootElement.listFactsOfType(-1, factType, null);
    }

    /**
     * The element with that id (the root included), or null.
     */
    @Nullable
    public IBaseElement findElement(String uid)
    {
        return findElement(rootElement, uid);
    }

    @Nullable
    private static IBaseElement findElement(IBaseElement element, String uid)
    {
        if (element.getId().equals(uid))
        {
            return element;
        }
        for (IBaseElement child : element.getChildren())
        {
            IBaseElement found = findElement(child, uid);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * The elements that the fpath matches from the root (see {@link AbstractBaseElement#findByFPath(String)}).
     */
    public IBaseElement[] find(String pattern)
    {
        return rootElement.find(pattern);
    }

    /**
     * Puts a copy of the fact (with its nested facts) under the element of this fact base that has
     * the id of the fact's parent, replacing an element with the fact's id. False, and nothing
     * done, when there is no such parent.
     */
    public boolean merge(IFactElement fact)
    {
        IBaseElement parent = fact.getParent() == null ? null : findElement(fact.getParent().getId());
        if (parent == null)
        {
            return false;
        }
        IBaseElement existing = findElement(fact.getId());
        if (existing != null)
        {
            existing.dispose();
        }
        fact.clone(parent, null, true);
        return true;
    }

    /**
     * Like {@link #merge(IFactElement)}, first importing the fact's missing ancestors.
     */
    public void mergeWithStructure(IFactElement fact)
    {
        importElement(fact.getParent(), false);
        merge(fact);
    }

    /**
     * Adds the root properties of the other fact base and imports the children of its root (with
     * their subtrees when deep).
     */
    public void merge(IFactBase factBase, boolean deep)
    {
        rootElement.addProperties(factBase.getRootElement().getProperties());
        for (IBaseElement child : factBase.getRootElement().getChildren())
        {
            importElement(child, deep);
        }
    }

    /**
     * Returns the element of this fact base with the element's id, copying it (with its id) under
     * the imported copy of its parent when it is missing; the root of another fact base stands
     * for this root. With deep the children are imported the same way.
     */
    public IBaseElement importElement(IBaseElement element, boolean deep)
    {
        IBaseElement imported;
        if (element.getParent() == null)
        {
            imported = rootElement;
        }
        else
        {
            imported = findElement(element.getId());
            if (imported == null)
            {
                imported = element.clone(importElement(element.getParent(), false), null, false);
            }
        }
        if (deep)
        {
            for (IBaseElement child : element.getChildren())
            {
                importElement(child, true);
            }
        }
        return imported;
    }

    public boolean accept(IFactBaseVisitor visitor)
    {
        return visitor.visit(this);
    }

    public boolean traverseChildren(IFactBaseVisitor visitor)
    {
        return rootElement.accept(visitor);
    }

    /**
     * Recomputes every derived value, children before their parents, so that a derived value may
     * use the derived values below it.
     */
    public void updateDerivedValues()
    {
        updateDerivedValues(rootElement);
    }

    private static void updateDerivedValues(IBaseElement element)
    {
        for (IBaseElement child : element.getChildren())
        {
            updateDerivedValues(child);
        }
        if (element instanceof IDerivedValueFactElememt)
        {
            ((IDerivedValueFactElememt) element).updateValue();
        }
    }

    @Override
    public String toString()
    {
        return "FactBase " + artifactId + ":" + id + ":" + tag;
    }
}
