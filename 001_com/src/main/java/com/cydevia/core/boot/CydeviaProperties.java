package com.cydevia.core.boot;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

/**
 * Constants of the program: where documents are stored in a project, whom users contact, and
 * whether it runs under tests.
 */
public final class CydeviaProperties
{
    /**
     * True when the system property {@code com.cydevia.runningFromTests} is "true".
     */
    public static final boolean RUNNING_FROM_TESTS = Boolean.getBoolean("com.cydevia.runningFromTests");

    /**
     * The folder of a project where documents (modules) were kept formerly.
     */
    public static final ILocation MODULES_DIR_OLD = Location.getLocation("modules");

    /**
     * The folder of a project where documents (modules) are kept.
     */
    public static final ILocation MODULES_DIR_NEW = Location.getLocation("documents");

    /**
     * Where users get help, shown in activation and licence messages.
     */
    public static final String SUPPORT_CONTACT = "support@cydevia.example";

    public static final String SUPPORT_LICENSE_EMAIL = "licenses@cydevia.example";

    private CydeviaProperties()
    {
    }
}
