/*
 * A name and value pair attached to the prototype it names.
 */
package com.cydevia.platform.persistence.internal.config.prototypes;

public interface IAnnotation
{
	String getName();
	String getValue();
	String getPrototype();
}
