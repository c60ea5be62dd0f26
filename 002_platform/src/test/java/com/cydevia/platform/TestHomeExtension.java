package com.cydevia.platform;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Registered for every test class: makes the shared test home before any test can read the configuration,
 * which is read once per JVM.
 */
public class TestHomeExtension implements BeforeAllCallback
{
    @Override
    public void beforeAll(ExtensionContext context) throws Exception
    {
        TestServer.home();
    }
}
