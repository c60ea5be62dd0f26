/*
 * Base element in the structure tree that lists its structure children, optionally by type
 * pattern, and its facts, optionally filtered by relation depth, type pattern and value class.
 */
package com.cydevia.qcentre.factbase;

public interface IStructureElement extends IBaseElement {

    public IStructureElement[] listStrucureChildren();
    
    public IStructureElement[] listStrucureChildrenOfType(String typePattern);
    
    public IFactElement[] listFacts();
    
    public IFactElement[] listFactsOfType(int maxRelationDepth, String typePattern, Class valueType);
    
}
