/*
 * Declares how callers ask whether the product is activated, obtain the activated license (which
 * may be null) and register listeners told of activation.
 */
package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IProductActivator 
{
    public interface  IActivationListener
    {
        void activated(@NotNull ProductLicense license);
    }
    
    public boolean isActivated();
    
    public @Nullable ProductLicense getActivatedLicense();
    
    public void addListener(@NotNull IActivationListener listener);
    
}
