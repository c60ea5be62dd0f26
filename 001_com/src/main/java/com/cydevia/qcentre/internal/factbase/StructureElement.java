package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A node of the structure of a fact base (the root, a module, a file, …) under which facts and
 * further structure hang.
 */
public class StructureElement extends AbstractBaseElement implements IStructureElement
{
    /**
     * @param parent null for the root element of factBase
     */
    public StructureElement(String id, String provider, String type, @Nullable String tag,
            @Nullable IStructureElement parent, IFactBase factBase)
    {
        super(id, provider, type, tag, parent, factBase);
    }

    public IStructureElement[] listStrucureChildren()
    {
        return listStrucureChildrenOfType(null);
    }

    /**
     * The structure children whose type matches the regular expression (all when null).
     */
    public IStructureElement[] listStrucureChildrenOfType(@Nullable String typePattern)
    {
        List<IStructureElement> result = new ArrayList<IStructureElement>();
        for (IBaseElement child : getChildren())
        {
            if (child instanceof IStructureElement && (typePattern == null || child.getType().matches(typePattern)))
            {
                result.add((IStructureElement) child);
            }
        }
        return result.toArray(new IStructureElement[result.size()]);
    }
}
