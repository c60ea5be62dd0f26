/*
 * Base element that is a fact and lists its facts, optionally filtered by depth, type pattern and
 * value class.
 */
package com.cydevia.qcentre.factbase;

public interface IFactElement extends IBaseElement {

    public IFactElement[] listFacts();
    
    public IFactElement[] listFactsOfType(int maxRelationDepth, String typePattern, Class valueType);
    
}
