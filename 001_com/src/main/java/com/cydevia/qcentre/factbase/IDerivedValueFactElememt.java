/*
 * Value fact element that adds updateValue, which takes no arguments and returns nothing.
 */
package com.cydevia.qcentre.factbase;

public interface IDerivedValueFactElememt extends IValueFactElement {

    public void updateValue();

}
