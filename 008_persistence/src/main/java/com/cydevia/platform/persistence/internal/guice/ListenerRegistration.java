/*
 * When run, registers one listener per injected contribution with the data service's event
 * manager. Each registration passes that contribution's prototypes, context id and single-node
 * flag.
 */
package com.cydevia.platform.persistence.internal.guice;

import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.persistence.IDataService;

import java.util.Set;

import javax.inject.Inject;

public class ListenerRegistration implements PlatformInitializer {
    
    private final IDataService dataService;
    private Set<ListenerContribution> listenerContributions;
    
    @Inject
    public ListenerRegistration(Set<ListenerContribution> listenerContributions, IDataService dataService) {
        super();
        this.listenerContributions = listenerContributions;
        this.dataService = dataService;
    }

    @Override
    public void run() {
        for (ListenerContribution listenerContribution : listenerContributions) {
            // createListener is called once per contribution on every run, and its result is what
            // gets registered. An empty set registers nothing.
            this.dataService.getEventManager().registerListener(listenerContribution.createListener(), listenerContribution.getPrototypes(), listenerContribution.getContextId(), listenerContribution.isSingleNode());            
        }
    }

}
