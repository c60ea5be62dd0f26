/*
 * Multiplies the configured fields of an item and, when child fields exist, of every child,
 * starting from the first value read. Any missing value makes the whole result null at once, and a
 * configuration with no fields also yields null.
 */
package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.core.util.types.Currency;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Computes multiplication product on any number type and Currency type.
 */
public class MultiplyEvaluator extends AbstractEvaluator {
    
    public MultiplyEvaluator(Element sumEl) {
        super(sumEl);
    }

    @Override
    public Object evaluate(IDataObject dao, Collection<IDataObject> children) {
        Object result = null;
        for (String field : fields) {
            Object item = getValue(dao, field);
            if (item == null) {
                return null; // a missing field leaves the product empty
            }
            // add does not sum: it returns the item itself as the first factor and multiplies
            // every later item into the running product.
            result = add(result, item);
        }
        
        if (needsChildren()) {
            for (IDataObject daoChild : children) {
                for (String field : childFields) {
                    Object item = getValue(daoChild, field);
                    if (item == null) {
                        return null; // a missing field leaves the product empty
                    }
                    result = add(result, item);
                }
            }
            return result;
        }
        return result;
    }

    private Object add(Object sum, Object item) {
        if (sum == null) {
            return item;
        } else {
            return multiply(sum, item);
        }
    }

    public static Object multiply(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number na = (Number)a;
            Number nb = (Number)b;
            // Promotion matches the other evaluators; two Integers multiply as int and wrap on
            // overflow per Java arithmetic, e.g. 100000 * 100000 gives 1410065408.
            if (na instanceof Double || nb instanceof Double) {
                return na.doubleValue() * nb.doubleValue();
            } else if (na instanceof Float || nb instanceof Float) {
                return na.floatValue() * nb.floatValue();
            } else if (na instanceof Integer && nb instanceof Integer) {
                return na.intValue() * nb.intValue();
            } else if ((na instanceof Long || na instanceof Integer) && (nb instanceof Long || nb instanceof Integer)) {
                return na.longValue() * nb.longValue();
            }
        }
        // Currency multiplies the underlying BigDecimal values; Currency with a Number, like any
        // other mismatched pair, reaches the exception.
        if (a instanceof Currency && b instanceof Currency) {
            Currency ca = (Currency) a;
            Currency cb = (Currency) b;
            return new Currency(ca.getValue().multiply(cb.getValue()));
        }
        throw new RuntimeException("Cannot sum values of incompatible types: " + 
                a.getClass().getName() + " + " + b.getClass().getName());
    }
}
