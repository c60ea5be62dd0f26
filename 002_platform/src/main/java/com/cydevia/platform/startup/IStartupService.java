/*
 * Declares one parameterless start() method for implementations to provide.
 */
package com.cydevia.platform.startup;

public interface IStartupService {

    void start();
}
