/*
 * Returns the smallest value among an item's configured fields and, when child fields exist, among
 * the child fields of every child. evaluate seeds the result with the first field read and folds
 * every later value through getMin. getMin substitutes a zero of the other value's type for a
 * missing one, then compares number, Currency or DurationTime pairs.
 */
package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Finds minimum of number, Currency and DurationTime values.
 */
public class MinEvaluator extends AbstractEvaluator {

    public MinEvaluator(Element sumEl) {
        super(sumEl);
    }

    @Override
    public Object evaluate(IDataObject dao, Collection<IDataObject> children) {
        Object result = null;
        // The first field read seeds the result without any comparison, so a lone field is
        // returned as found, whether null or of any type.
        boolean isFirstItem = true;
        for (String field : fields) {
            if (isFirstItem) {
                isFirstItem = false;
                result = getValue(dao, field);
                continue;
            }
            result = getMin(result, getValue(dao, field));
        }
        
        // isFirstItem carries over into the child loop, so with no item fields the first child
        // value becomes the seed.
        if (needsChildren()) {
            for (IDataObject daoChild : children) {
                for (String field : childFields) {
                    if (isFirstItem) {
                        isFirstItem = false;
                        result = getValue(daoChild, field);
                        continue;
                    }
                    result = getMin(result, getValue(daoChild, field));
                }
            }
            return result;
        }
        return result;
    }
    
    public static Object getMin(Object a, Object b) {
        if (a == null && b == null) {
            // null if both missing
            return null;
        }
        // ensure that zero-substitution is done properly for field present in the other iteration, and missing in the current:
        // a is assumed to be a delegate result of prev calls. if its null then either means its the first evaluated item, or it was substituted with zero value
        if (b != null && a == null) {
            // For example getMin(null, 5) becomes getMin(0, 5) and returns 0, so any missing value
            // pulls a positive minimum down to zero.
            a = getZeroValue(b);
        }
        if (b == null && a != null) {
            b = getZeroValue(a);
        }
        
        if (a instanceof Number && b instanceof Number) {
            Number na = (Number)a;
            Number nb = (Number)b;
            // Promotion goes Double, then Float, then int for two Integers, then long for Integer
            // and Long mixes; other Number types such as Short fall through to the exception.
            if (na instanceof Double || nb instanceof Double) {
                return Math.min(na.doubleValue(), nb.doubleValue());
            } else if (na instanceof Float || nb instanceof Float) {
                return Math.min(na.floatValue(), nb.floatValue());
            } else if (na instanceof Integer && nb instanceof Integer) {
                return Math.min(na.intValue(), nb.intValue());
            } else if ((na instanceof Long || na instanceof Integer) && (nb instanceof Long || nb instanceof Integer)) {
                return Math.min(na.longValue(), nb.longValue());
            }
        }
        if (a instanceof Currency && b instanceof Currency) {
            Currency ca = (Currency) a;
            Currency cb = (Currency) b;
            // BigDecimal.compareTo returns -1 only when strictly smaller, so on equal amounts the
            // second argument's value is returned.
            if (ca.getValue().compareTo(cb.getValue()) == -1) {
                return new Currency(ca.getValue());
            } else {
                return new Currency(cb.getValue());
            }
        }
        if (a instanceof DurationTime && b instanceof DurationTime) {
            DurationTime da = (DurationTime)a;
            DurationTime db = (DurationTime)b;
            
            // Only a strictly smaller duration wins, so equal durations return the second
            // argument, re-parsed and normalized.
            if (da.getMillis() < db.getMillis()) {
                return normalizeDuration(da.parseDuration(da.toString()));
            } else {
                return normalizeDuration(db.parseDuration(db.toString()));
            }
        }
        
        throw new RuntimeException("Cannot evaluate for values of incompatible types: " + 
                a.getClass().getName() + " + " + b.getClass().getName());
    }
}
