package com.cydevia.core.boot;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.hivemind.JavaHiveMindPlatform;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IMonitoringService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.spi.shutdown.AbstractShutdownService;
import com.cydevia.platform.startup.IStartupService;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The program's boot class: names the product and starts the server ({@link #main}).
 */
public class BootPlugin
{
    private static final Logger log = Logger.getLogger(BootPlugin.class);

    /**
     * The Eclipse bundles that the extension registry and the runtime need; the system bundle
     * (org.eclipse.osgi) is the framework itself.
     */
    private static final List<String> RUNTIME_BUNDLES = Arrays.asList("org.eclipse.equinox.common", "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences", "org.osgi.service.prefs", "org.eclipse.core.contenttype", "org.eclipse.equinox.app",
            "org.eclipse.core.jobs", "org.eclipse.core.runtime");

    private static BundleContext frameworkContext;

    @NotNull
    public static String getCydeviaProductName()
    {
        return "Cydevia";
    }

    /**
     * @return the Implementation-Version of the manifest the program was packed with, "development"
     *         when it runs from unpacked classes
     */
    @NotNull
    public static String getCydeviaVersionName()
    {
        String version = BootPlugin.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }

    /**
     * Starts the server from the configuration in {@code <com.cydevia.home>/configuration}, serves until a
     * shutdown and then ends the process.
     */
    public static void main(String[] args) throws Exception
    {
        start();
        log.info("Shutdown: " + AbstractShutdownService.waitForShutdown());
        System.exit(0);
    }

    /**
     * Loads the configuration, builds the HiveMind and Guice platforms and runs the startup contributors, with
     * the monitoring actions of the PREBOOT stage before the services start and those of POSTBOOT after; the
     * status becomes "Started OK" unless a shutdown began meanwhile (e.g. the system user could not log in).
     */
    public static void start() throws Exception
    {
        Configuration.getInstance();
        startFramework();
        PlatformContext.initPlatform(new JavaHiveMindPlatform());
        IPlatform platform = PlatformContext.getPlatform();
        IMonitoringService monitoring = platform.lookupService(IMonitoringService.class);
        monitoring.executeStage(IAction.Stage.PREBOOT, null);
        new GuicePlatform();
        platform.lookupService(IShutdownService.class);
        AtomicBoolean stopping = new AtomicBoolean();
        AbstractShutdownService.registerFinalizationShutdownHook(() -> stopping.set(true));
        platform.lookupService(IStartupService.class).start();
        monitoring.executeStage(IAction.Stage.POSTBOOT, null);
        if (!stopping.get())
        {
            StatusFile.getInstance().setStatus("Started OK");
            log.info(getCydeviaProductName() + " " + getCydeviaVersionName() + " Started OK");
        }
    }

    /**
     * Runs the Equinox framework in this process for the code that reads OSGi bundles and the Eclipse
     * extension registry. Classes come from the class path (boot delegation); the bundles are the Eclipse
     * runtime jars of the class path and the program, whose root holds its manifest and plugin.xml.
     */
    public static synchronized void startFramework() throws Exception
    {
        if (frameworkContext != null)
        {
            return;
        }
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", new File(Configuration.getInstance().getDataDir(), "osgi").getAbsolutePath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // the bundles load the program's, the runtime's and HiveMind's classes from the class path
        config.put("org.osgi.framework.bootdelegation", "com.cydevia.*,org.eclipse.*,org.osgi.*,org.apache.hivemind,org.apache.hivemind.*");
        config.put("osgi.parentClassloader", "app");
        // the framework's properties (e.g. org.osgi.framework.version) become system properties, as in an Eclipse run
        config.put("osgi.framework.useSystemProperties", "true");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        frameworkContext = framework.getBundleContext();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            if (entry.endsWith(".jar"))
            {
                try (JarFile jar = new JarFile(entry))
                {
                    String name = jar.getManifest() != null ? jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") : null;
                    if (name != null && RUNTIME_BUNDLES.contains(name.split(";")[0].trim()))
                    {
                        frameworkContext.installBundle("reference:" + new File(entry).toURI());
                    }
                }
            }
        }
        URL pluginXml = BootPlugin.class.getResource("/plugin.xml");
        String root = pluginXml.toString().substring(0, pluginXml.toString().length() - "plugin.xml".length());
        Bundle program = frameworkContext.installBundle("reference:" + root);
        for (Bundle bundle : frameworkContext.getBundles())
        {
            bundle.start();
        }
        log.info("Framework started with bundle " + program.getSymbolicName());
    }

    /**
     * Tells the framework which bundle a class of the class path belongs to: the one installed from the
     * class path entry that holds the class.
     */
    public static class ClassPathBundles implements FrameworkUtilHelper
    {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle)
        {
            if (frameworkContext == null || classFromBundle.getProtectionDomain().getCodeSource() == null)
            {
                return Optional.empty();
            }
            String location = "reference:" + classFromBundle.getProtectionDomain().getCodeSource().getLocation();
            return Arrays.stream(frameworkContext.getBundles()).filter(b -> b.getLocation().equals(location)).findFirst();
        }
    }
}
