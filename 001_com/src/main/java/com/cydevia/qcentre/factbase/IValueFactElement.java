/*
 * Fact element carrying one untyped value through a getter and a setter.
 */
package com.cydevia.qcentre.factbase;

public interface IValueFactElement extends IFactElement{

    public Object getValue();
    
    public void setValue(Object value);
    
}
