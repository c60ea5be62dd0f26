/*
 * Registers a JCA security provider named CydeviaSASL that maps the SASL mechanisms SPNEGO and
 * TCSS to their server factory classes by class name.
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.platform.internal.security.auth.kerberos.GssKrb5SaslServer;
import com.cydevia.platform.internal.security.auth.tcss.TcssSaslServer;

import java.security.Provider;
import java.security.Security;

/**
 * SASL provider specific to cydevia.
 *
 */
public final class CydeviaSaslProvider extends Provider
{
    private static final long serialVersionUID = 1;

    protected CydeviaSaslProvider()
    {
        super("CydeviaSASL", 1.0d, "Cydevia SASL Provider");

        super.put("SaslServerFactory.SPNEGO", GssKrb5SaslServer.GssKrb5SaslServerFactory.class.getName());
        super.put("SaslServerFactory.TCSS", TcssSaslServer.TcssSaslServerFactory.class.getName());
    }

    public static void initialize()
    {
        // The provider is appended last in the provider order, and Security.addProvider ignores it
        // if a provider of that name is already installed.
        Security.addProvider(new CydeviaSaslProvider());
    }
}
