package com.cydevia.platform.context;

/**
 * Nature of the context. Typical examples are REPOSITORY_NATURE or PROJECT_NATURE
 */
public final class ContextNature {

    /** Root context is the container for all contexts that have a physical location */
    public static final ContextNature ROOT_NATURE = new ContextNature("Root");
    /** A special root for repository */
    public static final ContextNature REPOSITORY_NATURE = new ContextNature("Repository");
    /** A project root */
    public static final ContextNature PROJECT_NATURE = new ContextNature("Project");
    /** A project group root */
    public static final ContextNature PROJECT_GROUP_NATURE = new ContextNature("ProjectGroup");
    /** Marks a context that should be ignored */
    public static final ContextNature IGNORE_NATURE = new ContextNature("Ignore");

    /**
     * Equality and hashing depend only on this name, so two natures with the same name are equal.
     */
    private final String name;

    /**
     * Private, so the constants above are the only instances.
     */
    private ContextNature(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ContextNature[").append(
                this.name).append("]").toString();
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check is a shortcut, and name comparison decides the remaining cases.
        if (obj == this) {
            return true;
        } else if (obj instanceof ContextNature) {
            ContextNature nature = (ContextNature) obj;
            return this.name.equals(nature.name);
        } else {
            return false;
        }
    }
}
