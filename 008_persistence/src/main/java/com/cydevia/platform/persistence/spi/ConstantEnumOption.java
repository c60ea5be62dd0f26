/*
 * An enum option whose id, enum id, label, sequence number, default flag and extra properties are
 * all filled in through setters after construction. The label and the description fall back to
 * localization keys built from the enum id and the option id. Equality and hashing use only the
 * enum id and option id.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.Properties;

public class ConstantEnumOption implements IEnumOption
{

    /**
     * Sequence number returned by getSequenceNumber; it stays 0 until setNumber is called.
     */
    private int number;
    /**
     * Explicit label. When it is null, getName tries a localization entry and then falls back to
     * the id.
     */
    private String name;
    private String id;
    private String enumId;
    private boolean isDefault = false;
    
    /**
     * Extra properties added through addProperty. getProperties returns a copy, so callers cannot
     * change this set through it.
     */
    private Properties props = new Properties();

    @Override
    public String getEnumId()
    {
        return this.enumId;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public String getName()
    {
        String label = this.name;
        if ( label == null )
        {
            // With enumId "severity" and id "major" the key is "enum.severity.option.major.label".
            // It is looked up only when no explicit name was set, and only if the key exists.
            String localizationKey = "enum." + getEnumId() + ".option." + this.id + ".label";
            if ( Localization.keyExists( localizationKey ) )
            {
                label = Localization.getString( localizationKey );
            }
        }
        // Still null here when there is neither a name nor a localization entry, so the option id
        // becomes the label.
        if ( label == null )
        {
            label = this.id;
        }

        return label;
    }

    @Override
    public int getSequenceNumber()
    {
        return this.number;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Only enumId and id are compared, so this option equals any IEnumOption implementation
        // with the same pair. Name, number, default flag and properties are ignored.
        if ( obj instanceof IEnumOption )
        {
            IEnumOption other = (IEnumOption)obj;

            // We compare by content (not just identity)
            if ( this.enumId.equals( other.getEnumId() ) && this.id.equals( other.getId() ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals. For example, enumId "a" (hash 97) and id "b" (hash
        // 98) give 97 * 11 + 98 = 1165.
        return this.enumId.hashCode() * 11 + this.id.hashCode();
    }

    @Override
    public String toString()
    {
        return "EnumOption[enumId=" + this.enumId + ",id=" + this.id + "]";
    }

    @Override
    public String getProperty(String key)
    {
        String value = props.getProperty(key);
        
        // Only the "description" key has a fallback. When no stored property exists, it tries the
        // localization key enum.<enumId>.option.<id>.description.
        if ( value == null && "description".equals( key ) ) {
            String localizationKey = "enum." + getEnumId() + ".option." + this.id + ".description";
            if ( Localization.keyExists( localizationKey ) )
            {
                value = Localization.getString(localizationKey);
            }
        }
        
        return value;
    }

    @Override
    public Properties getProperties()
    {
        Properties copy = new Properties();
        copy.putAll( this.props );
        
        return copy;
    }

    // SETTERs
    // ------------------------------------------------------------------------
    
    public void setEnumId( String enumId ) {
        this.enumId = enumId;
    }
    
    public void setId( String id ) {
        this.id = id;
    }
    
    public void setName( String name ) {
        this.name = name;
    }
    
    public void setNumber( int number ) {
        this.number = number;
    }
    
    public void setDefault( boolean def) {
        this.isDefault = def;
    }
    
    /**
     * Adds the key and value of the given option property to the properties of this option.
     */
    public void addProperty( OptionProperty optionProperty ) {
        props.setProperty( optionProperty.getKey(), optionProperty.getValue() );
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean isPhantom()
    {
        return false;
    }
    
    @Override
    public boolean isDefault() {
        return this.isDefault;
    }
      
    @Override
    public boolean isHidden() {
    	// A missing "hidden" property yields null, which parses to false. Only a case-insensitive
    	// "true" marks the option hidden.
    	return Boolean.parseBoolean(getProperty( "hidden" ));
	}

}
