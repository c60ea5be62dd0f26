/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.cydevia.qcentre.factbase.serialization;

public class ElementsResolver {
}
