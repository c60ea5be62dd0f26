package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Base for evaluators built from an operation element. The field children name values read from
 * the object itself; the childField children name values read from each child.
 */
public abstract class AbstractEvaluator implements IEvaluator {
    protected Set<String> fields;
    protected Set<String> childFields;
    
    public AbstractEvaluator(Element sumEl) {
        fields = collectFields(sumEl, "field");
        childFields = collectFields(sumEl, "childField");
    }
    
    /**
     * Texts are trimmed, blank entries dropped and duplicates removed, keeping document order.
     */
    protected static Set<String> collectFields(Element parentEl, String tag) {
        Set<String> fields = new LinkedHashSet<String>();
        List<Element> subEls = DOMHelper.getContainedElements(parentEl, tag);
        for (Element subEl : subEls) {
            String field = DOMHelper.getContainedText(subEl).trim();
            if (field.length() > 0) {
                fields.add(field);
            }
        }
        
        return fields;
    }
    
    @Override
    public boolean needsChildren() {
        // Children are requested only when at least one childField is configured.
        return !childFields.isEmpty();
    }
    
    static Object getValue(IDataObject dao, String key) {
        Object value = dao.getValue(key);
        if (value == null) {
            // check for custom field as well - there is no way to distinguish null values for core fields from non-existent fields 
            value = dao.getCustomValue(key);
        }
        return value;
    }
    
    @Override
    public Set<String> getFields() {
        return fields;
    }
    
    @Override
    public Set<String> getChildFields() {
        return childFields;
    }
    
    /**
     * Returns a duration re-parsed from its text and collapsed using the millis-per-day setting.
     * Null stays null.
     */
    protected static DurationTime normalizeDuration(DurationTime duration) {
        DurationTime normalized = null;
        if (duration != null) {
            normalized = duration.parseDuration(duration.toString());
            // call normalization method to fix the field's value
            normalized.toCollapsedForm(DurationTime.getMillisPerDay());
        }
        return normalized;
    }

    /**
     * Zero of the same kind as the reference: Integer 0 for any number, zero Currency, or a "0h"
     * duration. Null for any other type.
     */
    protected static Object getZeroValue(Object referenceValue) {
        if (referenceValue instanceof Number) {
            // regardless of exact type, int zero will be promoted by math operation like +,-,*,/
            return 0;
        }
        // below zero-value is not ideal - incompatible/inconsistent types will result in exceptions 
        if (referenceValue instanceof Currency) {
            return new Currency(new BigDecimal(0));
        }
        if (referenceValue instanceof DurationTime) {
            return DurationTime.fromString("0h");
        }
        return null;
    }
}
