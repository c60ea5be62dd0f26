/*
 * A plain holder that pairs a diff generator with the field key and prototype it applies to.
 * DiffManager registers each holder under "key/prototypeName", treating a null key as empty.
 */
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.model.IPrototype;

public class DiffGeneratorContribution
{
    private String key;
    private IPrototype prototype;
    
    private IDiffGenerator diffGenerator;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public IPrototype getPrototype()
    {
        return prototype;
    }

    public void setPrototype(IPrototype prototype)
    {
        this.prototype = prototype;
    }

    public IDiffGenerator getDiffGenerator()
    {
        return diffGenerator;
    }

    public void setDiffGenerator(IDiffGenerator diffGenerator)
    {
        this.diffGenerator = diffGenerator;
    }
    
}
