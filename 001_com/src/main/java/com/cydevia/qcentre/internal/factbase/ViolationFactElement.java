/*
 * Holds a violation fact's four strings, each null until its setter is called; nothing checks or
 * links them, so callers fill in the rule and its details after construction.
 */
package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;

/**
 * A fact recording the violation of a rule, with its description, severity and category.
 */
public class ViolationFactElement extends AbstractBaseElement implements IViolationFactElement
{
    private String rule;
    private String description;
    private String severity;
    private String category;

    public ViolationFactElement(String id, String provider, String type, String tag, IBaseElement parent)
    {
        // The fact base is taken from the parent, so a null parent fails here with a
        // NullPointerException.
        super(id, provider, type, tag, parent, parent.getFactBase());
    }

    public String getRule()
    {
        return rule;
    }

    public void setRule(String rule)
    {
        this.rule = rule;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getSeverity()
    {
        return severity;
    }

    public void setSeverity(String severity)
    {
        this.severity = severity;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    @Override
    public String toString()
    {
        // Only the rule is appended; description, severity and category stay out of the text form.
        return super.toString() + " rule " + rule;
    }
}
