package com.cydevia.platform.persistence.hivemind.translators.types;

/**
 * Binds a type definition to its name. The name is the map key, and list and struct types use it
 * as their id.
 */
public class NamedTypeData {

    private String name;

    private ITypeData type;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public ITypeData getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(ITypeData type) {
        this.type = type;
    }
}
