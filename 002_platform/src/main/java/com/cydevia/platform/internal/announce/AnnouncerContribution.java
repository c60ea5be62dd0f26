/*
 * Holds one announcer's configuration: its transport name, implementing class and the properties
 * added one at a time. AnnouncerService later reads it to create and initialize that announcer.
 */
package com.cydevia.platform.internal.announce;

import java.util.Properties;

/**
 * Maps to the contribution xml of the announcer extension.
 */
public class AnnouncerContribution
{
	private String transport;
	private Class announcerClass;
	private Properties properties = new Properties();
	
	public Class getAnnouncerClass() {
		return announcerClass;
	}

	public void setAnnouncerClass(Class announcerClass) {
		this.announcerClass = announcerClass;
	}
	
	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * A later property with the same name overwrites the earlier value.
	 */
	public void addProperty(AnnouncerProperty property) {
		properties.put(property.getName(), property.getValue());
	}
}
