/*
 * Holds a copy of an enum option's flags, IDs, name, sequence number and hidden state, taken at
 * construction, so that the option can be serialized. The getters return these stored values.
 * Properties are the one exception: they are looked up through the source's Properties object,
 * which this object wraps as defaults.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.persistence.IEnumOption;

import java.io.Serializable;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializable implementation of IEnumOption
 */
public class SerializableOption implements IEnumOption, Serializable {

    private static final long serialVersionUID = 8129026999721415915L;

    private final boolean phantom;
    @NotNull
    private final String enumId;
    @NotNull
    private final String id;
    @NotNull
    private final String name;
    private final int sequenceNumber;
    private final boolean isDefault;
    private final boolean hidden;
    @NotNull
    private final Properties props;

    public SerializableOption(@NotNull IEnumOption option) {
        this.phantom = option.isPhantom();
        this.enumId = option.getEnumId();
        this.id = option.getId();
        this.name = option.getName();
        this.sequenceNumber = option.getSequenceNumber();
        this.isDefault = option.isDefault();
        this.hidden = option.isHidden();
        // new Properties(defaults) does not copy entries. It makes the source Properties a
        // defaults table, so later changes to it show through getProperty, while the wrapper's own
        // entry set starts empty.
        this.props = new Properties(option.getProperties());
    }

    @Override
    public boolean isPhantom() {
        return phantom;
    }

    @Override
    @NotNull
    public String getEnumId() {
        return enumId;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    @Nullable
    public String getProperty(String key) {
        // Looks in the wrapper's own entries first, then in the defaults given at construction. It
        // returns null when neither has the key.
        return props.getProperty(key);
    }

    @Override
    @NotNull
    public Properties getProperties() {
        // Returns the live wrapper. keySet and size see only entries added to it directly, while
        // stringPropertyNames and getProperty include the defaults.
        return props;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

}
