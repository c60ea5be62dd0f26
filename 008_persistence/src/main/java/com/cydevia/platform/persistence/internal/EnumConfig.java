/*
 * Holds one enumeration's configured attributes and turns them into an IEnumFactory in
 * createFactory. A factory set through setFactory takes precedence over everything else. Otherwise
 * a constructor taking IEnumOption is looked up on the option class, which defaults to
 * DelegatingOption. That constructor is handed either to a TypedEnumerationFactory reading the
 * config file path, or to a ConstantEnumerationFactory over the options collected by addOption.
 * The built factory is kept in the factory field.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.ConstantEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;
import com.cydevia.platform.persistence.spi.TypedEnumerationFactory;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EnumConfig {
    Logger log = Logger.getLogger( EnumConfig.class);
    
	private String enumId;
	private IEnumFactory factory;
	private Class optionClass;
	private String configFilePath;
	private String controlKey;
	private List options=new LinkedList();

	public void setId(String id) {
		this.enumId=id;
	}
	public String getId() {
		return enumId;
	}

	public void setFactory(IEnumFactory factory) {
        // Object factories are wrapped in LoggingEnumObjectFactory; any other IEnumFactory is
        // stored unchanged.
        if( factory instanceof IEnumObjectFactory) {
            factory=new LoggingEnumObjectFactory((IEnumObjectFactory) factory);
        }
		this.factory=factory; 
	}
	public void setOptionClass(Class optionClass) {
		this.optionClass = optionClass;
	}
	public void setCfgFilePath(String path) {
		this.configFilePath=path;		
	}
	public void setControlKey( String controlKey) {
		this.controlKey=controlKey;
	}
	/**
	 * constant option
	 * @param option
	 */
	public void addOption(ConstantEnumOption option) {
		// The option takes whatever enumId holds at this moment, so setId has to run before
		// addOption.
		option.setEnumId(enumId);
		options.add(option);
	}
	
	public IEnumFactory createFactory(IRepositoryConfigService rcs) {
		if( factory!=null) {
			// With an explicit factory, the option class, config path and constant options are
			// ignored; a mix is only logged, not rejected.
			if( optionClass!=null || configFilePath!=null || !options.isEmpty()) {
				log.error("Factory contribution overrides all other attributes. Probably bug in configuration. EnumId="+enumId);
			}
			return factory;
		}
		// without a factory the enumeration is built from the option class and either a config file or constant options
		
		if( optionClass==null) {
			optionClass= DelegatingOption.class;
		} else if( !IEnumOption.class.isAssignableFrom(optionClass)) {
			throw new RuntimeException( "Specified class "+optionClass+" does not implement "+IEnumOption.class.getName());
		}
		// Throws RuntimeException when the class lacks a public constructor with a single
		// IEnumOption parameter.
		Constructor constructor=getConstructor(optionClass);
		// A config file path wins over constant options, which are then ignored.
		if( configFilePath!=null)
			factory=new TypedEnumerationFactory(rcs,configFilePath,controlKey,constructor,enumId);
		else {
			if( options.isEmpty()) {
				log.warn("Likely bug in configuration - constant enumeration has no options. EnumId: "+enumId);
			}
			factory=new ConstantEnumerationFactory(enumId,constructor,options);
		}
		
		return factory;
	}
	private Constructor getConstructor(Class optionClass) {
		try {
			return optionClass.getConstructor( new Class[]{IEnumOption.class});
		} catch (Exception e) {
			throw new RuntimeException( "Can't find siutable constructor (EnumOption(IEnumOption option) in option class "+optionClass.getName(),e);
		}
	}
}
