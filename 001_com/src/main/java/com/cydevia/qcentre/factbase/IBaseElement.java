package com.cydevia.qcentre.factbase;

/**
 * Common base of structure and fact elements in a fact base, with properties, children, links and
 * visitor traversal.
 */
public interface IBaseElement {

    public String getId();

    public String getType();

    public String getTag();

    public String getProvider();

    public IFactBase getFactBase();

    public IBaseElement getParent();

    /**
     * Unlike getParent, this is typed as a structure element.
     */
    public IStructureElement getStructuralParent();

    public IBaseElement[] getChildren();

    public IBaseElement[] findByFPath(String path);

    public Property[] getProperties();

    public Property getProperty(String propertyName);

    public Object getPropertyValue(String propertyName, Object defaultValue);

    public Object getPropertyValue(String propertyName);

    public void setProperty(String propertyName, Object value);

    public void removeProperty(String propertyName);

    public void addProperty(Property property);

    public void addProperties(Property[] properties);

    public boolean hasProperties();

    /**
     * 
     * @return The listed elements uid's are linked to this element
     */
    public String[] getLinkedElementIds();

    /**
     * Adds a link to the element with the given id.
     * 
     * @param eid
     *            id of the linked element
     */
    public void addLink(String eid);

    public boolean accept(IFactBaseVisitor visitor);

    public boolean traverseChildren(IFactBaseVisitor visitor);

    /**
     * Creates a clone of this element. Children are also cloned if deep is
     * set to true.
     * 
     * @param parent
     *            the parent for the cloned element
     * @param parentId
     *            the id of the parent
     * @param deep
     *            if true the clone will be recursive
     * @return the cloned element
     */
    public IBaseElement clone(IBaseElement parent, String parentId, boolean deep);

    public void dispose();

    public boolean isDisposed();

    /**
     * Finds elements that match the fpath query.
     * 
     * @param fPath
     * @return An array of elements that match the query or an empty array if
     *         none match
     */
    public IBaseElement[] find(String fPath);

}
