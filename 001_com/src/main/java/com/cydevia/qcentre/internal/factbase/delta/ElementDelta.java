package com.cydevia.qcentre.internal.factbase.delta;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.delta.IDeltaVisitor;
import com.cydevia.qcentre.factbase.delta.IElementDelta;
import com.cydevia.qcentre.factbase.delta.compare.ElementComparatorsManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One changed node of a difference between fact bases: the kind of change and the ancestor, left
 * (old) and right (new) element, any of which may be missing. A delta adds itself to its parent
 * delta.
 */
public class ElementDelta implements IElementDelta
{
    @Nullable
    private final IElementDelta parent;
    private final int kind;
    @Nullable
    private final IBaseElement ancestor;
    @Nullable
    private final IBaseElement left;
    @Nullable
    private final IBaseElement right;
    private final List<IElementDelta> children = new ArrayList<IElementDelta>();

    public ElementDelta(@Nullable IElementDelta parent, int kind, @Nullable IBaseElement ancestor,
            @Nullable IBaseElement left, @Nullable IBaseElement right)
    {
        this.parent = parent;
        this.kind = kind;
        this.ancestor = ancestor;
        this.left = left;
        this.right = right;
        if (parent instanceof ElementDelta)
        {
            ((ElementDelta) parent).children.add(this);
        }
    }

    public int getKind()
    {
        return kind;
    }

    @Nullable
    public IElementDelta getParent()
    {
        return parent;
    }

    public IElementDelta[] getChildren()
    {
        return children.toArray(new IElementDelta[children.size()]);
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    /**
     * The right element, else the left one (a deletion), else the ancestor.
     */
    public IBaseElement getBaseElement()
    {
        if (right != null)
        {
            return right;
        }
        return left != null ? left : ancestor;
    }

    public String getType()
    {
        return getBaseElement().getType();
    }

    public String getId()
    {
        return getBaseElement().getId();
    }

    /**
     * A phantom delta is there only for the changes below it: its element is on both sides with
     * equal content.
     */
    public boolean isPhantom()
    {
        return hasChildren() && left != null && right != null && ElementComparatorsManager.compareContent(left, right);
    }

    /**
     * Visits this delta only; visitors go on to the children through traverseChildren.
     */
    public boolean accept(IDeltaVisitor visitor)
    {
        return visitor.visit(this);
    }

    /**
     * Every child delta accepts the visitor. Without includePhantoms a phantom child is skipped
     * and its own children are visited in its place.
     */
    public boolean traverseChildren(IDeltaVisitor visitor, boolean includePhantoms)
    {
        for (IElementDelta child : children)
        {
            if (includePhantoms || !(child instanceof ElementDelta) || !((ElementDelta) child).isPhantom())
            {
                child.accept(visitor);
            }
            else
            {
                child.traverseChildren(visitor, false);
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "ElementDelta " + getId() + " kind 0x" + Integer.toHexString(kind);
    }
}
