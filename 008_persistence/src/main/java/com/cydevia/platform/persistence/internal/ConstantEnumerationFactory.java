/*
 * Serves one fixed enumeration for a single enum id, built once in the constructor from a list of
 * option objects. Each option may be wrapped by calling a supplied one-argument constructor, and
 * the wrapped options are keyed by id. They are then sorted by the base class's comparator into an
 * immutable list and an insertion-ordered map. Lookups for any other enum id are rejected, and
 * every accepted call returns the same enumeration instance.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.AbstractEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConstantEnumerationFactory implements IEnumFactory {
    private String enumId;
    private IEnumeration enumeration;

    /**
     * Selection of options is done by variable option (used to select
     * BaselineOrEnuemOption impl.
     * 
     * @param enumId
     * @param option
     *            may be null(in that case is used default Option)
     * @param options
     *            collection of IEnumOpitons.
     */
    public ConstantEnumerationFactory(String enumId, Constructor option, List options) {
        if(enumId == null) {
            throw new IllegalArgumentException("Null enum Id not allowed.");
        }
        this.enumId = enumId;
        // The enumeration is built eagerly, so getEnumeration ignores the context and never
        // rebuilds it.
        enumeration = createFactory(enumId, option, options);
    }

    @Override
    public IEnumeration getEnumeration(String enumTypeId, IContextId context) {
        // The comparison is made on enumId, so a null enumTypeId is rejected with
        // IllegalArgumentException rather than causing a NullPointerException.
        if(!enumId.equals(enumTypeId)) {
            throw new IllegalArgumentException("This factory supports only enumId:" + enumId + ", not " + enumTypeId);
        }
        return enumeration;
    }

    /**
     * @param enumId
     * @param optionConstructor
     *            constructor of the typed option wrapper, may be null
     * @param enumOptions
     *            List of IEnumOptions
     * @return enumeration over the typed options
     */
    private IEnumeration createFactory(String enumId, Constructor optionConstructor, List enumOptions) {
        Map enumValues = getTypedOptions(enumOptions, optionConstructor);
        return new ConstantEnumeration(enumId, enumValues, optionConstructor);
    }

    /**
     * @param enumOptions
     * @return map of possible enum options. Option id is used as key.
     */
    private Map getTypedOptions(List enumOptions, Constructor enumConstructor) {
        Map enumValues = new HashMap(enumOptions.size());
        for(Iterator iter = enumOptions.iterator(); iter.hasNext();) {
            IEnumOption option = (IEnumOption)iter.next();
            IEnumOption wrapper = typeOption(option, enumConstructor);
            // On a duplicate id the later option replaces the earlier one in the map and only an
            // error is logged; for example, options a, b, a keep the second a.
            if(enumValues.put(option.getId(), wrapper) != null) {
                Logger.getLogger(this).error("The enumeration " + enumId + " has duplicate options with id "
                                + option.getId());
            }
        }
        return enumValues;

    }

    /**
     * Wraps opt by invoking the constructor with opt as its single argument; if the constructor is
     * null or throws, the unwrapped option is returned, so callers always get an option back.
     */
    static IEnumOption typeOption(IEnumOption opt, Constructor enumConstructor) {
        if(enumConstructor != null) {
            try {
                IEnumOption wrapper = (IEnumOption)enumConstructor.newInstance(opt);
                return wrapper;
            } catch(Exception e) {
                Logger.getLogger(ConstantEnumerationFactory.class).error("Can't type the option " + opt);
                return opt;
            }

        } else {
            return opt;
        }
    }

    class ConstantEnumeration extends AbstractEnumeration {
        private final LinkedHashMap options;
        private final List listOptions;
        private final IEnumOption defaultOpt;
        private final Constructor enumConstructor;

        public ConstantEnumeration(String enumId, Map typedOptions, Constructor enumConstructor) {
            super(enumId);
            this.enumConstructor = enumConstructor;
            ArrayList o = new ArrayList(typedOptions.values());
            // Sorting happens before the map is filled, so both the list and the map iterate in
            // comparator order.
            Collections.sort(o, getOptionComparator());
            listOptions = Collections.unmodifiableList(o);

            options = new LinkedHashMap();
            for(Iterator iter = listOptions.iterator(); iter.hasNext();) {
                IEnumOption option = (IEnumOption)iter.next();
                options.put(option.getId(), option);
            }
            // The default is the first option flagged isDefault in sorted order, else the first
            // sorted option, else null when there are no options.
            IEnumOption def = listOptions.isEmpty() ? null : (IEnumOption)listOptions.get(0);
            for(Iterator iter = listOptions.iterator(); iter.hasNext();) {
                IEnumOption opt = (IEnumOption)iter.next();
                if(opt.isDefault()) {
                    def = opt;
                    break;
                }
            }
            defaultOpt = def;
        }

        @Override
        protected Collection getAllSortedOptions() {
            return options.values();
        }

        /**
         * Returns the same list whatever the controlling node; it is unmodifiable, so callers
         * cannot alter it.
         */
        @Override
        public List getAvailableOptions(String controllingNode) {

            return listOptions;
        }

        @Override
        public IEnumOption getDefaultOption(String contextId) {
            return defaultOpt;
        }

        @Override
        protected IEnumOption createTypedWrapper(IEnumOption option) {
            return ConstantEnumerationFactory.typeOption(option, enumConstructor);
        }

    }

}
