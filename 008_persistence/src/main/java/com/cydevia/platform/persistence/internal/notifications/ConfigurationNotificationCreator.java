package com.cydevia.platform.persistence.internal.notifications;

import com.cydevia.platform.persistence.notifications.INotificationCreator;

/**
 * This is a bean for xml configuration of the {@link INotificationCreator} in the following way:
 * 
 * <pre>
 * {@code
    <bean class="com.cydevia.platform.persistence.internal.notifications.ConfigurationNotificationCreator">
        <property name="prototype" value="tst_generic" />
        <property name="service">
            <ref local="tst_generic_notification_creator" />
        </property>
    </bean>
    
    <bean name="tst_generic_notification_creator" 
          class="com.cydevia.platform.persistence.tests.model.TestNotificationCreator" />
 * }
 * </pre>
 * 
 */
public class ConfigurationNotificationCreator {
    /**
     * Pairs a prototype name with the creator used for it. Both are set by the container through
     * the setters and stay null until then. No check ties the name to an existing prototype.
     */
    private String prototype;
    private INotificationCreator service;

    /**
     * @return the service
     */
    public INotificationCreator getService() {
        return service;
    }

    /**
     * @param service the service to set
     */
    public void setService(INotificationCreator service) {
        this.service = service;
    }

    /**
     * @return the prototype
     */
    public String getPrototype() {
        return prototype;
    }

    /**
     * @param prototype the prototype to set
     */
    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }



}
