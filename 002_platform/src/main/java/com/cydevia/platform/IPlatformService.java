package com.cydevia.platform;

/**
 * Reports the product name and version of the running platform.
 */
public interface IPlatformService {

    /**
     * @return Cydevia/Subterra product name
     */
    public String getCydeviaProductName();

    /**
     *
     * @return Cydevia/Subterra version
     */
    public String getCydeviaVersion();
}
