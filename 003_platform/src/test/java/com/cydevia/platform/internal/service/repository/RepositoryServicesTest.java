/*
 * Checks change notification, per-context configuration, the context tree and the external
 * repository providers against a started program on svnserve. start looks up the services and logs
 * admin in once; commit and inTransaction run work as admin in one committed transaction.
 * Listeners are called asynchronously, so each test collects their events in CopyOnWriteArrayLists
 * and polls in bounded sleep loops before asserting. Projects are folders that hold a .cydevia
 * folder, which the context service turns into contexts. The provider tests build their own
 * sources: a temporary Git repository, and a second program home whose Subversion repository is
 * filled through the svn client.
 */
package com.cydevia.platform.internal.service.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.driver.svn.internal.external.SvnExternalRepositoryProvider.SvnRepositoryConfiguration;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepository;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.external.internal.git.GitExternalRepositoryProvider.GitRepositoryConfiguration;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Change notification, repository configuration, the context tree and the external repositories, as the
 * started program serves them on svnserve.
 */
class RepositoryServicesTest
{
    /**
     * Set once in start and shared by all tests, which all run as this admin subject.
     */
    private static IPlatform platform;
    private static IRepositoryService repository;
    private static ISecurityService security;
    private static Subject admin;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        repository = platform.lookupService(IRepositoryService.class);
        security = platform.lookupService(ISecurityService.class);
        admin = security.login("admin", "admin-secret", "test");
    }

    interface Work<T>
    {
        T run() throws Exception;
    }

    /**
     * doAsUser returns Object, so the result is cast back to T; work::run adapts Work to the
     * PrivilegedExceptionAction that doAsUser takes.
     */
    private static <T> T as(Subject user, Work<T> work) throws Exception
    {
        @SuppressWarnings("unchecked")
        T result = (T) security.doAsUser(user, (PrivilegedExceptionAction<T>) work::run);
        return result;
    }

    interface RepositoryWork
    {
        void run(IRepositoryConnection connection) throws Exception;
    }

    /** Commits the work as admin in one transaction. */
    private static void commit(RepositoryWork work) throws Exception
    {
        // The connection is fetched inside the lambda, so it belongs to the transaction that
        // TestServer.inTransaction runs and commits.
        TestServer.inTransaction(admin, () -> work.run(repository.getConnection(IRepositoryService.DEFAULT)));
    }

    /** Runs the work as admin in one committed transaction. */
    private static void inTransaction(Runnable work) throws Exception
    {
        // Adapts a Runnable to commit and ignores the connection, for services such as the
        // configuration service that write on their own but need an open admin transaction.
        commit(c -> work.run());
    }

    private static ILocation location(String path)
    {
        return Location.getLocationWithRepository("default", path);
    }

    /** A project folder: a folder with a .cydevia folder in it. */
    private static void createProject(String name) throws Exception
    {
        // makeFolders creates the parent too: "Alpha" makes /Alpha and /Alpha/.cydevia in one
        // revision.
        commit(c -> c.makeFolders(location("/" + name + "/.cydevia")));
    }


    @Test
    void listenersHearExternalAndOwnCommits() throws Exception
    {
        // A copy-on-write list because the listener may add events on another thread while the
        // test reads the list.
        List<String> heard = new CopyOnWriteArrayList<String>();
        // Records each event as its kind and a path; for copies and moves the path is the
        // destination.
        repository.addFileChangesListener(new IFileChangesListener()
        {
            public void resourceCreated(ILocation location)
            {
                heard.add("created " + location.getLocationPath());
            }

            public void resourceCopied(ILocation from, ILocation to)
            {
                heard.add("copied " + to.getLocationPath());
            }

            public void resourceRemoved(ILocation location)
            {
                heard.add("removed " + location.getLocationPath());
            }

            public void resourceModified(ILocation location)
            {
                heard.add("modified " + location.getLocationPath());
            }

            public void resourceMoved(ILocation from, ILocation to)
            {
                heard.add("moved " + to.getLocationPath());
            }
        });
        try
        {
            // the persistence part starts the polling at its boot; without it the test starts it
            repository.startPulling();
        }
        catch (IllegalStateException alreadyStarted)
        {
            // started by the program
        }

        // The folder is made with the svn client straight against the repository URL, outside the
        // program, so the program can only learn of it by polling.
        TestServer.svn("mkdir", "-m", "made outside", System.getProperty("com.cydevia.repo") + "/outside");
        assertTrue(waitFor(heard, "created /outside"), heard.toString());

        // The create and the property change are in the same commit, and the file is expected to
        // be reported as created.
        commit(c -> {
            c.create(location("/notified.txt"), new ByteArrayInputStream("x".getBytes()));
            c.setProperty(location("/notified.txt"), "kind", "note");
        });
        assertTrue(waitFor(heard, "created /notified.txt"), heard.toString());
        // Cleared so that the next checks see only the events of the next commit.
        heard.clear();
        // removing a property modifies the file: it is not removed
        commit(c -> c.removeProperty(location("/notified.txt"), "kind"));
        assertTrue(waitFor(heard, "modified /notified.txt"), heard.toString());
        // A single check after waitFor, so this only covers events that arrived before the
        // modified event was seen.
        assertTrue(!heard.contains("removed /notified.txt"), heard.toString());
    }

    /**
     * Checks up to 200 times with 100 ms sleeps, about 20 seconds; the last contains call also
     * catches an event that arrives after the final sleep.
     */
    private static boolean waitFor(List<String> heard, String event) throws InterruptedException
    {
        for (int i = 0; i < 200 && !heard.contains(event); i++)
        {
            Thread.sleep(100);
        }
        return heard.contains(event);
    }

    @Test
    void theContextTreeFollowsTheProjectFolders() throws Exception
    {
        // Alpha is created before the listener is added, so it is checked through the context tree
        // and not through the created list.
        IContextService contexts = platform.lookupService(IContextService.class);
        createProject("Alpha");
        List<String> created = new CopyOnWriteArrayList<String>();
        contexts.addContextListener(new IContextListener()
        {
            public void contextCreated(IContextId context)
            {
                created.add(context.getContextName());
            }

            public void contextsMoved(List movedContexts)
            {
            }

            public void contextRemoved(IContextId context)
            {
            }
        });
        assertTrue(names(contexts).contains("Alpha"), names(contexts).toString());

        createProject("Beta");
        // Waits up to 100 times 100 ms, about 10 seconds, for the creation event of Beta.
        for (int i = 0; i < 100 && !created.contains("Beta"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(created.contains("Beta"), created.toString());
        assertTrue(names(contexts).contains("Beta"), names(contexts).toString());
    }

    /**
     * Collects the names of the contexts that getAllSubcontextIds returns for the root context.
     */
    private static List<String> names(IContextService contexts)
    {
        List<String> names = new CopyOnWriteArrayList<String>();
        for (IContextId id : contexts.getAllSubcontextIds(contexts.getRootContextId()))
        {
            names.add(contexts.getContextforId(id).getName());
        }
        return names;
    }

    @Test
    void aConfigurationIsSavedAndReadBackPerContextAndItsListenersHearIt() throws Exception
    {
        IRepositoryConfigService configurations = platform.lookupService(IRepositoryConfigService.class);
        IContextService contexts = platform.lookupService(IContextService.class);
        // Two projects, so the test can check that a configuration saved for one context is not
        // visible from the other.
        createProject("Gamma");
        createProject("Delta");
        // false is passed for the second argument, and the project folders made just above resolve
        // to the Gamma and Delta contexts.
        IContextId gamma = contexts.getLocationContext(location("/Gamma"), false).getId();
        IContextId delta = contexts.getLocationContext(location("/Delta"), false).getId();
        List<String> changes = new CopyOnWriteArrayList<String>();
        configurations.addConfigurationListener("security:acls", null, gamma,
                (configId, prefix, context) -> changes.add(configId + " " + context.getContextName()));

        // A minimal document, a root element acl with owner="gamma", so the read-back can be
        // recognised by that attribute.
        Document acl = DOMHelper.createDocument();
        acl.appendChild(acl.createElement("acl"));
        acl.getDocumentElement().setAttribute("owner", "gamma");
        // Saved inside a committed admin transaction through inTransaction.
        inTransaction(() -> configurations.saveConfiguration("security:acls", gamma, acl));

        Document read = (Document) configurations.getReadConfiguration("security:acls", gamma).getData();
        assertEquals("gamma", read.getDocumentElement().getAttribute("owner"));
        // Nothing was saved for Delta, so its read configuration has no data.
        assertNull(configurations.getReadConfiguration("security:acls", delta).getData());
        for (int i = 0; i < 100 && changes.isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        // Comparing the whole list means exactly one change was heard, from the listener
        // registered for Gamma, and none for Delta.
        assertEquals(List.of("security:acls Gamma"), changes);
    }

    @Test
    void savingTheExternalRepositoriesOfAProjectKeepsTheCredentialsOfAnotherWhoseIdStartsTheSame() throws Exception
    {
        IRepositoryConfigService configurations = platform.lookupService(IRepositoryConfigService.class);
        IContextService contexts = platform.lookupService(IContextService.class);
        // The ids "alpha" and "alpha-beta" share a prefix, so a credentials key built from "alpha"
        // is a prefix of the key built from "alpha-beta".
        createProject("alpha");
        createProject("alpha-beta");
        IContextId alpha = contexts.getLocationContext(location("/alpha"), false).getId();
        IContextId alphaBeta = contexts.getLocationContext(location("/alpha-beta"), false).getId();
        // alpha-beta is saved first; the save for alpha that follows must leave its credentials
        // record in place.
        inTransaction(() -> configurations.saveConfiguration("externalRepositories", alphaBeta,
                new IExternalRepositoryProvider.IExternalRepositoryConfiguration[] {svnConfiguration("svn1", "bob", "bob-secret")}));
        inTransaction(() -> configurations.saveConfiguration("externalRepositories", alpha,
                new IExternalRepositoryProvider.IExternalRepositoryConfiguration[] {svnConfiguration("svn1", "ann", "ann-secret")}));
        // The records are keyed as repository-<context>-<repository id>-credentials, and each must
        // still hold its own user.
        Map<String, UserAccountVault.Credentials> records = UserAccountVault.getInstance().getRecords();
        assertTrue(records.containsKey("repository-alpha-beta-svn1-credentials"), records.keySet().toString());
        assertEquals("bob", records.get("repository-alpha-beta-svn1-credentials").getUser());
        assertEquals("ann", records.get("repository-alpha-svn1-credentials").getUser());
    }

    private static SvnRepositoryConfiguration svnConfiguration(String id, String user, String password)
    {
        // Points the configuration at the program's own repository URL; only the id and the
        // credentials differ between the two saves.
        SvnRepositoryConfiguration configuration = new SvnRepositoryConfiguration();
        configuration.setId(id);
        configuration.setRootURL(System.getProperty("com.cydevia.repo"));
        configuration.setUserName(user);
        configuration.setUserPassword(password);
        return configuration;
    }

    /** Records what an external repository reports. */
    private static final class Callback implements IExternalRepositoryProvider.IExternalRepositoryCallback
    {
        /**
         * A synchronized map and a copy-on-write list, so the provider may call back on any
         * thread; revisions keep the order in which they are reported.
         */
        final Map<IExternalRepository, String> states = Collections.synchronizedMap(new HashMap<IExternalRepository, String>());
        final List<String> revisions = new CopyOnWriteArrayList<String>();

        public String getRememberedState(IExternalRepository repository)
        {
            return states.get(repository);
        }

        public void setRememberedState(IExternalRepository repository, String state)
        {
            states.put(repository, state);
        }

        public void revisionAdded(IExternalRepository repository, String revisionId)
        {
            revisions.add(revisionId);
        }
    }

    @Test
    void theGitProviderReportsCommitsAndChangedFiles() throws Exception
    {
        // Builds a repository with two commits: the first adds a.txt and the second renames it to
        // b.txt by moving the file, adding b.txt and removing a.txt.
        Path dir = Files.createTempDirectory("git-external");
        String first;
        String second;
        Git git = Git.init().setDirectory(dir.toFile()).call();
        try
        {
            Files.write(dir.resolve("a.txt"), "a\nb\nc\nd\n".getBytes());
            git.add().addFilepattern("a.txt").call();
            // getName gives the commit id that the provider is expected to report as the revision.
            first = git.commit().setMessage("first").setAuthor("ann", "ann@example.org").setCommitter("ann", "ann@example.org").call().getName();
            Files.move(dir.resolve("a.txt"), dir.resolve("b.txt"));
            git.add().addFilepattern("b.txt").call();
            git.rm().addFilepattern("a.txt").call();
            second = git.commit().setMessage("rename").setAuthor("ann", "ann@example.org").setCommitter("ann", "ann@example.org").call().getName();

        }
        finally
        {
            git.close();
        }
        // The provider registered as "git" reads the local .git directory given in its
        // configuration.
        IExternalRepositoryProvider provider = platform.lookupService(IExternalRepositoryProviderRegistry.class).getProvider("git");
        GitRepositoryConfiguration configuration = (GitRepositoryConfiguration) provider.createEmptyConfiguration();
        configuration.setId("local");
        configuration.setLocalRepository(dir.resolve(".git").toString());
        configuration.setMaster(true);
        Callback callback = new Callback();
        IExternalRepository repository = provider.getRepository(contexts().getRootContextId(), configuration, callback);
        // FROM_FIRST reports every commit from the first on, so the callback must hold both
        // commits in order.
        repository.poll(IExternalRepository.PollMode.FROM_FIRST);

        assertEquals(List.of(first, second), callback.revisions);
        assertEquals("ann", repository.getRevisionMetaData(second).getAuthor());
        // The first changed location of the second commit is the rename: its target is /b.txt and
        // its source is tied to the first commit.
        ILocationChangeMetaData renamed = repository.getChangedLocations(second).get(0);
        assertEquals("/b.txt", renamed.getChangeLocationTo().getLocationPath());
        assertEquals(first, renamed.getChangeLocationFrom().getRevision());

    }

    private static IContextService contexts()
    {
        return platform.lookupService(IContextService.class);
    }

    @Test
    void theSubversionProviderReportsTheRevisionsOfAnotherRepository() throws Exception
    {
        // Another program home on a free port, which gives a second Subversion repository for the
        // provider to read.
        Path other = TestServer.createHome(TestServer.freePort(), "");
        // Takes the last line that starts with com.cydevia.repo= (reduce keeps the later of each
        // pair) and strips the key to leave the URL.
        String url = new String(Files.readAllBytes(other.resolve("configuration/cydevia.properties"))).lines()
                .filter(l -> l.startsWith("com.cydevia.repo=")).reduce((a, b) -> b).get().substring("com.cydevia.repo=".length());
        // Two mkdirs, one revision each, which the assertions below expect to be reported as
        // revisions "1" and "2".
        TestServer.svn("mkdir", "-m", "one", url + "/one");
        TestServer.svn("mkdir", "-m", "two", url + "/two");
        IExternalRepositoryProvider provider = platform.lookupService(IExternalRepositoryProviderRegistry.class).getProvider("subversion");
        SvnRepositoryConfiguration configuration = (SvnRepositoryConfiguration) provider.createEmptyConfiguration();
        configuration.setId("other");
        configuration.setRootURL(url);
        configuration.setUserName("admin");
        configuration.setUserPassword("admin-secret");
        Callback callback = new Callback();
        IExternalRepository svn = provider.getRepository(contexts().getRootContextId(), configuration, callback);
        svn.poll(IExternalRepository.PollMode.FROM_FIRST);

        // FROM_FIRST reports the revisions in order, as strings.
        assertEquals(List.of("1", "2"), callback.revisions);
        assertEquals("admin", svn.getRevisionMetaData("2").getAuthor());
        assertNotNull(svn.getChangedLocations("2").get(0).getChangeLocationTo());
    }
}
