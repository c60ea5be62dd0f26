/*
 * Callback interface whose single method, modified, takes no arguments and returns nothing.
 */
package com.cydevia.platform.jobs.internal.cluster;

public interface IJobResourceListener {
    
    void modified();

}
