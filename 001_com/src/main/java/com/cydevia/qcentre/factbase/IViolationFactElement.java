/*
 * Fact element describing a violation through four string properties, rule, description, severity
 * and category, each with a getter and a setter.
 */
package com.cydevia.qcentre.factbase;

public interface IViolationFactElement extends IFactElement {

	public String getRule();
	
	public void setRule(String rule);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	public String getSeverity();
	
	public void setSeverity(String severity);
	
	public String getCategory();
	
	public void setCategory(String category);
	
}
