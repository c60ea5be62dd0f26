/*
 * Contract for a fact base: an identified, tagged collection with a modification time and a root
 * structure element. Its fact elements can be listed, filtered by type, found by uid or pattern,
 * merged from single facts or whole fact bases, imported, visited, and refreshed through
 * updateDerivedValues.
 */
package com.cydevia.qcentre.factbase;

import java.util.Date;

public interface IFactBase  {
    
    /**
     * Interface fields are implicitly public, static and final, so this is a shared constant type
     * name.
     */
    public String ROOT_ELEMENT_TYPE="root";
    
    public String getArtifactId();

    public String getTag();
    
    public void setTag(String buildLabel);   
    
    public String getId();
    
    public void setFactbaseId(String factbaseId);
    
    public Date getLastModificationTime();
    
    public void setLastModificationTime(Date lastModificationTime);
    
    public IStructureElement getRootElement();
    
    public IFactElement[] listFacts();
    
    public IFactElement[] listFactsOfType(String factType);
    
    public IBaseElement findElement(String uid);
    
    public IBaseElement[] find(String pattern);
        
    public boolean merge(IFactElement fact);
    
    public void mergeWithStructure(IFactElement fact);

    public void merge(IFactBase factBase, boolean deep);
    
    public IBaseElement importElement(IBaseElement element, boolean deep);
    
    public boolean accept(IFactBaseVisitor visitor);
    
    public boolean traverseChildren(IFactBaseVisitor visitor);
    
    public void updateDerivedValues();

}
