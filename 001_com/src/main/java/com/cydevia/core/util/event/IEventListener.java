package com.cydevia.core.util.event;

import java.util.EventListener;

/**
 * Marks a listener of program events.
 */
public interface IEventListener extends EventListener
{
}
