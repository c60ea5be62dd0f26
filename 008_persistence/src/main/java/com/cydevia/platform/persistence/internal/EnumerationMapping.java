/*
 * Maps the options of one enumeration (from) to options of another (to) through a set of
 * ValueMapping items. Its id, name, from and to are read as XML attributes, and the items as
 * direct child elements. The enumeration, control value and location are not serialized and are
 * set at runtime. getFilteredValues needs setEnumeration to have been called first, and it
 * resolves the mapped targets against that enumeration.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.IRelationMapping;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.IValueMapping;
import com.cydevia.subterra.base.data.model.internal.EnumType;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container for list of {@link ValueMapping} and "next generation" implementation of {@link IRelationMapping}
 *
 */
@XStreamAlias("mapping")
public class EnumerationMapping implements IRelationMapping {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String from;

    @XStreamAsAttribute
    private String to;

    @XStreamAsAttribute
    @Nullable
    private String name;

    /**
     * A HashSet, so items equal to one already present are kept once, and iteration order is not
     * insertion order.
     */
    @XStreamImplicit
    @NotNull
    private Set<ValueMapping> items = new HashSet<ValueMapping>();

    /**
     * Stays null until setEnumeration is called; getFilteredValues throws IllegalStateException
     * while it is null.
     */
    @XStreamOmitField
    private IEnumeration enumeration;

    @XStreamOmitField
    @Nullable
    private Object enumerationControlValue;

    @XStreamOmitField
    @Nullable
    private ILocation location;

    public EnumerationMapping() {
    }

    public EnumerationMapping(@NotNull String id, @Nullable String name, @NotNull String from, @NotNull String to) {
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
    }

    /**
     * Valid only when id, from and to are all non-blank after trimming; name may be empty.
     * EnumerationMappings.validate drops mappings that fail this check.
     */
    public boolean isValid() {
        if ((StringUtils.getNullIfEmptyTrimmed(from) != null) && (StringUtils.getNullIfEmptyTrimmed(to) != null)
                && (StringUtils.getNullIfEmptyTrimmed(id) != null)) {
            return true;
        } else {
            return false;
        }
    }

    public void addItem(@NotNull ValueMapping item) {
        items.add(item);
    }

    @NotNull
    public IType getFrom() {
        // An optional "enum:" prefix is stripped, so "enum:issueSeverity" and "issueSeverity" both
        // give EnumType("issueSeverity").
        return new EnumType(getEnumId(from));
    }

    private String getEnumId(String type) {
        if (type.startsWith("enum:")) {
            return type.substring("enum:".length());
        } else {
            return type;
        }
    }

    public void setFrom(@NotNull String from) {
        this.from = from;
    }

    @NotNull
    public IType getTo() {
        return new EnumType(getEnumId(to));
    }

    public void setTo(@NotNull String to) {
        this.to = to;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Returns the live item set through a raw cast rather than a copy, so callers see later
     * addItem and clearItems changes.
     */
    @NotNull
    public Collection<IValueMapping> getValueMappings() {
        //unless this class changes to use the same interface for ValueMapping, this is the way to do it
        return (Collection) items;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public void setId(@NotNull String id) {
        this.id = id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @NotNull
    public Collection<?> getFilteredValues(@Nullable Object value) {
        //consolidate items to the same value
        if (enumeration == null) {
            throw new IllegalStateException("Enumeration was not set.");
        }
        // The source id comes from an IEnumOption's id or from a String. Any other value, or null,
        // leaves it null, and then every item matches.
        String enumValueId = null;
        if (value instanceof IEnumOption) {
            enumValueId = ((IEnumOption) value).getId();
        } else if (value instanceof String) {
            enumValueId = (String) value;
        }
        Set<IEnumOption> filtered = new HashSet<IEnumOption>();
        for (ValueMapping item : items) {
            // Example: with items minor→medium and major→urgent, value "minor" collects only the
            // wrapped medium option, while null collects both.
            if ((enumValueId == null) || enumValueId.equals(item.getFrom())) {
                filtered.add(enumeration.wrapOption(item.getTo(), enumerationControlValue));
            }
        }
        //retain scope, instead of deliverign out of context value
        List<IEnumOption> result = new ArrayList<IEnumOption>(enumeration.getAvailableOptions(enumerationControlValue));
        result.retainAll(filtered);
        return result;
    }

    /**
     * The control value is passed to both wrapOption and getAvailableOptions in getFilteredValues.
     */
    public void setEnumeration(@Nullable IEnumeration enumeration, @Nullable Object controlValue) {
        this.enumeration = enumeration;
        enumerationControlValue = controlValue;
    }

    public String toString() {
        return String.format("Mapping id: %s, name: %s, from: %s, to: %s", id, name, from, to);
    }

    /**
     * Set after parsing, when the data handler gives every loaded mapping the location it was read
     * from.
     */
    public void setLocation(ILocation location) {
        this.location = location;
    }

    @Nullable
    public ILocation getLocation() {
        return location;
    }

}
