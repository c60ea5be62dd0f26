/*
 * Wraps another enum option and forwards each IEnumOption method, as well as equals, hashCode and
 * toString, to that wrapped option.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Properties;

/**
 * A class that delegates option functionality to another option
 */
public class DelegatingOption implements IEnumOption  {
	
	private final IEnumOption option;
	
	public DelegatingOption( IEnumOption option ) {
		this.option = option;
	}
	
	@Override
	public String getEnumId() {
		return option.getEnumId();
	}

	@Override
	public String getId() {
		return option.getId();
	}

	@Override
	public String getName() {
		return option.getName();
	}

	@Override
	public String getProperty(String key) {
		return option.getProperty( key );
	}

	@Override
	public int getSequenceNumber() {
		return option.getSequenceNumber();
	}

	@Override
	public Properties getProperties() {
		return option.getProperties();
	}
		
	@Override
	public boolean equals( Object obj ) {
		// Two wrappers compare their inner options. A wrapper compared with anything else compares
		// its inner option to that object, so equality follows the wrapped option's rules.
		if ( obj instanceof DelegatingOption ) {
			DelegatingOption other = (DelegatingOption)obj;
			return option.equals(other.option);
		} else {
			return option.equals(obj);
		}
	}
	
	@Override
	public String toString() {
		return option.toString();
	}

	@Override
	public int hashCode() {
		// Forwarded so the hash code matches the wrapped option's, which keeps it consistent with
		// the forwarding equals.
		return option.hashCode();
	}

	@Override
	public boolean isPhantom() {
		return option.isPhantom();
	}
	
	@Override
    public boolean isDefault() {
        return option.isDefault();
    }
    
	@Override
    public boolean isHidden() {
        return option.isHidden();
    }
}
