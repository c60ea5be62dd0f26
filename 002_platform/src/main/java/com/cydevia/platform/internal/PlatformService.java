/*
 * Exposes the product name and version reported by BootPlugin through the IPlatformService
 * interface.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.platform.IPlatformService;

public class PlatformService implements IPlatformService{

    @Override
    public String getCydeviaProductName() {
        return BootPlugin.getCydeviaProductName();
    }

    @Override
    public String getCydeviaVersion() {
        return BootPlugin.getCydeviaVersionName();
    }
}
