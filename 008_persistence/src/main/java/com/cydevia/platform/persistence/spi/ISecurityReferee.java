package com.cydevia.platform.persistence.spi;

/**
 * Every check returns void, so a refusal can be reported only by throwing. A check that returns
 * normally lets the operation proceed. All arguments are untyped Objects.
 */
public interface ISecurityReferee {
    
    /**
     * Checks whether a data field of one persistent object may be changed.
     * 
     * @param principal the user attempting a modification operation
     * @param instance the PObject that ought to be modified
     * @param key the field of instance that ought to be modified
     */
    public void checkModify(Object principal, Object instance, Object key) ;
    
    /**
     * Checks whether a PObject may be added.
     * 
     * @param principal the user attempting an add operation
     * @param instance the PObject that ought to be added
     */
    public void checkAdd(Object principal, Object instance);
    
    /**
     * Checks whether a PObject may be removed.
     * 
     * @param principal the user attempting a remove operation
     * @param instance the PObject that ought to be removed
     */
    public void checkRemove(Object principal, Object instance);
}
