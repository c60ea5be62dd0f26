package com.cydevia.platform.monitoring;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;

import java.io.Serializable;

/**
 * Encapsulates a piece of advice to the user, happenning when the monitoring <code>Result</code> is an exception or
 * a prediction of an exception. Consists of text element and associated (suggested) actions.
 */
public class Advice implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Text text;
    private final String[] actionIds;
    /**
     * Transient, so after deserialization this is null and getActions resolves the actions again
     * from actionIds through the monitoring service.
     */
    private transient IAction[] actions;

    /**
     * Creates advice for actions specified as identifiers.
     *
     * @param text the text of the advice.
     * @param actionIds array of actions' identifiers to associate with advice.
     */
    public Advice(final Text text, final String... actionIds) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }

        this.text = text;
        this.actionIds = actionIds;
    }

    /**
     * Creates advice for actions.
     *
     * @param text the text of the advice.
     * @param actions array of actions to associate with advice.
     */
    public Advice(final Text text, final IAction... actions) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }

        this.text = text;
        this.actions = actions;
        // Only the identifiers are serialized, so they are copied out here. A null element in
        // actions throws NullPointerException on getId.
        actionIds = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            IAction action = actions[i];
            actionIds[i] = action.getId();
        }
    }

    /**
     * @return text (never null)
     */
    public Text getText() {
        return text;
    }

    private IMonitoringService getMonitoringService() {
        return (IMonitoringService) PlatformContext.getPlatform().lookupService(IMonitoringService.class);
    }

    /**
     * @return array of actions, resolved lazily from the identifiers when needed.
     */
    public IAction[] getActions() {
        // Resolved once and then cached. Any identifier the monitoring service does not know
        // leaves a null element in the returned array.
        if (actions == null) {
            actions = new IAction[actionIds.length];
            for (int i = 0; i < actionIds.length; i++) {
                String actionId = actionIds[i];
                actions[i] = getMonitoringService().getAction(actionId);
            }
        }
        return actions;
    }

}
