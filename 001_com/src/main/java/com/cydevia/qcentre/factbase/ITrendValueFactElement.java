/*
 * Fact element exposing a map of trend values and accepting value facts to merge.
 */
package com.cydevia.qcentre.factbase;

import java.util.Map;

public interface ITrendValueFactElement extends IFactElement {

    public Map getTrendValues();
    
    public void merge(IValueFactElement vfe);    
    
	
}
