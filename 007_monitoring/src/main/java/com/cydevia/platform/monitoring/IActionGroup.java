package com.cydevia.platform.monitoring;

import java.util.List;

/**
 * Provides information about the group of actions.
 */
public interface IActionGroup {

    /**
     * @return identifier of the group.
     */
    public String getId();

    /**
     * @return the name of the group.
     */
    public String getName();

    /**
     * @param recursive include all contained groups recursively.
     * @return child actions.
     */
    public List<IAction> getChildActions(boolean recursive);

    /**
     * @param recursive include all contained groups recursively.
     * @return child groups.
     */
    public List<IActionGroup> getChildGroups(boolean recursive);
}
