/*
 * Checks that commits made outside the program show up as Revision objects that the data service
 * can find. The Persisted helpers run calls as the system user (asSystem), inside a transaction
 * (tx), and poll until a condition holds (waitFor). revision polls a search until exactly one
 * Revision matches. The second test also listens to the resource traceability registry, to see it
 * notified of the project and, after the save, again.
 */
package com.cydevia.platform.persistence;

import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.data;
import static com.cydevia.platform.persistence.Persisted.platform;
import static com.cydevia.platform.persistence.Persisted.project;
import static com.cydevia.platform.persistence.Persisted.tx;
import static com.cydevia.platform.persistence.Persisted.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.platform.TestServer;
import com.cydevia.platform.internal.service.repository.rt.IRtConfigurationRegistry;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.driver.svn.internal.external.SvnExternalRepositoryProvider.SvnRepositoryConfiguration;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.internal.git.GitExternalRepositoryProvider.GitRepositoryConfiguration;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

/**
 * The revisions of the repositories as Revision objects of the started program: commits made outside the program
 * reach the revisions module through the external repository providers, "default" for the program's repository,
 * "subversion" and "git" for the external repositories a project configures.
 */
class RevisionsTest
{
    @Test
    void aCommitMadeOutsideTheProgramBecomesARevisionObject() throws Exception
    {
        platform();
        // The commit is made with the svn command against the URL in the com.cydevia.repo system
        // property, not through the program.
        TestServer.svn("mkdir", "-m", "quoll made outside", System.getProperty("com.cydevia.repo") + "/quoll");
        // The query matches the word in the commit message.
        IPObject revision = revision("message:quoll");
        // Values are read as the system user, as the search was.
        asSystem(() ->
        {
            assertEquals("admin", revision.getValue("author"));
            assertEquals("default", revision.getValue("repositoryName"));
            // A commit made with the svn command is expected to be flagged as not internal.
            assertEquals(Boolean.FALSE, revision.getValue("internalCommit"));
            // A revision's name must equal the object name of its local id.
            assertEquals(revision.getValue("name"), revision.getObjectId().getLocalId().getObjectName());
            return null;
        });
    }

    @Test
    void theRevisionsOfTheSubversionAndGitRepositoriesOfAProjectBecomeRevisionObjects() throws Exception
    {
        // the registry of resource traceability hears of the project when it is made, and of its configuration
        List<String> heard = new CopyOnWriteArrayList<>();
        // Every notified name is added to a thread-safe list, because the test reads it while the
        // listener may add from another thread.
        platform().lookupService(IRtConfigurationRegistry.class).addConfigurationChangeListener(heard::add);
        IContextId project = project("Externals");
        // The list is cleared after the project's creation is heard, so the final wait only passes
        // on a notice that follows the configuration save.
        waitFor(() -> heard.contains("Externals"));
        heard.clear();

        Path other = TestServer.createHome(TestServer.freePort(), "");
        // Reads the other home's repository URL; reduce keeps the last com.cydevia.repo= line if
        // there are several.
        String url = new String(Files.readAllBytes(other.resolve("configuration/cydevia.properties"))).lines()
                .filter(l -> l.startsWith("com.cydevia.repo=")).reduce((a, b) -> b).get().substring("com.cydevia.repo=".length());
        // The commit is made before the repository is configured for the project, and its revision
        // must still be picked up.
        TestServer.svn("mkdir", "-m", "numbat in the other repository", url + "/numbat");
        SvnRepositoryConfiguration svn = new SvnRepositoryConfiguration();
        svn.setId("other");
        svn.setRootURL(url);
        svn.setUserName("admin");
        svn.setUserPassword("admin-secret");

        Path dir = Files.createTempDirectory("git-revisions");
        Git git = Git.init().setDirectory(dir.toFile()).call();
        try
        {
            Files.write(dir.resolve("a.txt"), "a\n".getBytes());
            git.add().addFilepattern("a.txt").call();
            // One commit in a fresh local Git repository, with ann as author and committer; the
            // repository is closed in finally even if the commit fails.
            git.commit().setMessage("bilby in git").setAuthor("ann", "ann@example.org").setCommitter("ann", "ann@example.org").call();
        }
        finally
        {
            git.close();
        }
        GitRepositoryConfiguration gitConfiguration = new GitRepositoryConfiguration();
        gitConfiguration.setId("local");
        gitConfiguration.setLocalRepository(dir.resolve(".git").toString());
        gitConfiguration.setMaster(true);

        IRepositoryConfigService configurations = platform().lookupService(IRepositoryConfigService.class);
        // Both external repositories are saved together under "externalRepositories" for the
        // project, as the system user and in one transaction.
        asSystem(() -> tx(() ->
        {
            configurations.saveConfiguration("externalRepositories", project,
                    new IExternalRepositoryProvider.IExternalRepositoryConfiguration[] {svn, gitConfiguration});
            return null;
        }));

        IPObject svnRevision = revision("message:numbat");
        IPObject gitRevision = revision("message:bilby");
        asSystem(() ->
        {
            // An external repository's name is the project id and the configuration id joined by a
            // colon.
            assertEquals("Externals:other", svnRevision.getValue("repositoryName"));
            // The numbat commit is expected as revision "1" of the other repository.
            assertEquals("1", svnRevision.getValue("name"));
            assertEquals("ann", gitRevision.getValue("author"));
            assertEquals("Externals:local", gitRevision.getValue("repositoryName"));
            return null;
        });
        waitFor(() -> heard.contains("Externals"));
    }

    /** Waits for the one revision the query finds. */
    private static IPObject revision(String query) throws Exception
    {
        // The count must be exactly one: while a second match exists the wait goes on until
        // waitFor gives up.
        waitFor(() -> asSystem(() -> data().searchInstances("Revision", query, null).size() == 1));
        return asSystem(() -> (IPObject) data().searchInstances("Revision", query, null).get(0));
    }
}
