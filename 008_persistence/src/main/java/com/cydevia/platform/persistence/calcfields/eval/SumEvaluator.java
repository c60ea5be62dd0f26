/*
 * Adds up the configured fields of an item and, when child fields exist, of every child;
 * AverageEvaluator reuses addToSum for its running total. Each value is first checked to be a
 * Number, Currency or DurationTime. Missing values are skipped, and the running total keeps the
 * widest numeric type seen, or the shared Currency or DurationTime type.
 */
package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Computes sum on any number type and Currency type.
 * Duration is supported as well and normalized for size.
 */
public class SumEvaluator extends AbstractEvaluator {
    
    public SumEvaluator(Element sumEl) {
        super(sumEl);
    }

    @Override
    public Object evaluate(IDataObject dao, Collection<IDataObject> children) {
        // sum stays null until the first value is found, so an item whose fields are all missing
        // yields null rather than zero.
        Object sum = null;
        for (String field : fields) {
            sum = addToSum(sum, dao, field);
        }
        
        if (needsChildren()) {
            for (IDataObject daoChild : children) {
                for (String field : childFields) {
                    sum = addToSum(sum, daoChild, field);
                }
            }
            return sum;
        }
        return sum;
    }

    public static Object addToSum(Object sum, IDataObject dao, String key) {
        return addToSum(sum, getValueForSum(dao, key), dao, key);
    }

    /**
     * Rejects any non-null value of another type, such as a String, before it reaches the
     * arithmetic, naming the field and the object id in the message.
     */
    private static Object getValueForSum(IDataObject dao, String key) {
        Object value = getValue(dao, key);
        if (value != null) {
            if (value instanceof Number || value instanceof DurationTime || value instanceof Currency) {
                // ok
            } else {
                String format = "Cannot calculate sum - field '%s' of '%s' contains value of invalid type '%s' ('%s')";
                throw new RuntimeException(String.format(format, key, dao.getId(), value.getClass().getName(), value));
            }
        }
        return value;
    }

    private static Object addToSum(Object sum, Object value, IDataObject dao, String key) {
        // The first non-null value is taken as it is, and later nulls leave the total unchanged.
        if (sum == null) {
            return value;
        } else if (value == null) {
            return sum;
        }
        
        if (sum instanceof Number && value instanceof Number) {
            Number na = (Number)sum;
            Number nb = (Number)value;
            // For example Integer 2 plus Long 3 gives long 5, and Integer 2 plus Double 0.5 gives
            // double 2.5.
            if (na instanceof Double || nb instanceof Double) {
                return na.doubleValue() + nb.doubleValue();
            } else if (na instanceof Float || nb instanceof Float) {
                return na.floatValue() + nb.floatValue();
            } else if (na instanceof Integer && nb instanceof Integer) {
                return na.intValue() + nb.intValue();
            } else if ((na instanceof Long || na instanceof Integer) && (nb instanceof Long || nb instanceof Integer)) {
                return na.longValue() + nb.longValue();
            }
        }
        if (sum instanceof Currency && value instanceof Currency) {
            Currency ca = (Currency) sum;
            Currency cb = (Currency) value;
            return new Currency(ca.getValue().add(cb.getValue()));
        }
        if (sum instanceof DurationTime && value instanceof DurationTime) {
            DurationTime da = (DurationTime)sum;
            DurationTime db = (DurationTime)value;
            
            // The running total is re-parsed from its string form before db is added, and the
            // result is collapsed by normalizeDuration.
            DurationTime dsum = da.parseDuration(da.toString());
            dsum.add(db);
            return normalizeDuration(dsum);
        }
        
        // Reached for mixed kinds such as Currency with a Number or DurationTime with Currency,
        // and for Number types outside the promotion rules.
        String format = "Cannot calculate sum - field '%s' of '%s' contains value of type '%s' which is incompatible with '%s' ('%s')";
        throw new RuntimeException(String.format(format, key, dao.getId(), value.getClass().getName(), sum.getClass().getName(), value));
    }
}
