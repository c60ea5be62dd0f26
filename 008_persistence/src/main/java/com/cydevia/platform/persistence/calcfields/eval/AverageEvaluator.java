/*
 * Averages the configured fields of an item and, when child fields are configured, of every child,
 * by summing through SumEvaluator.addToSum and dividing by the number of fields read.
 */
package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.math.BigDecimal;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Computes average on any number type and Currency type.
 */
public class AverageEvaluator extends AbstractEvaluator {

    public AverageEvaluator(Element sumEl) {
        super(sumEl);
    }

    @Override
    public Object evaluate(IDataObject dao, Collection<IDataObject> children) {
        Object sum = null;
        // count grows for every field read, including those with no value, so fields holding 10,
        // nothing and 20 average to 30 / 3 = 10.
        int count = 0;
        for (String field : fields) {
            count++;
            sum = SumEvaluator.addToSum(sum, dao, field);
        }
        
        if (needsChildren()) {
            for (IDataObject daoChild : children) {
                for (String field : childFields) {
                    count++;
                    sum = SumEvaluator.addToSum(sum, daoChild, field);
                }
            }
        }
        
        if (sum == null) {
            return null;
        }
        
        // Numbers yield a float, Currency is divided with the default currency rounding, and
        // durations are turned into hours before dividing, e.g. 6h over 3 fields gives 2h.
        if (sum instanceof Number) {
            return ((Number)sum).floatValue() / count ;
        } else if (sum instanceof Currency) {
            return new Currency(((Currency) sum).getValue().divide(new BigDecimal(count), Currency.DEFAULT_CURRENCY_ROUNDING));
        } else if (sum instanceof DurationTime) {
            DurationTime dsum = (DurationTime)sum;
            return DurationTime.fromHours(dsum.getMillis() / (1000f * 60 * 60) / count);
        }
        
        return null;
    }
}
