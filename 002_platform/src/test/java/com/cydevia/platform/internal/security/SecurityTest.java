/*
 * Drives the security service of the shared started program through per-project ACL grants and
 * denials, global roles, the system user's case and the vault's stored credentials, and tests
 * permission-node parents, custom-set query unwrapping and inherited user roles directly. Changes
 * to repository state run in TestServer transactions as the administrator logged in once in start;
 * reads run outside them. Projects are made on demand as repository folders, and the first ACL
 * effect is polled rather than asserted once.
 */
package com.cydevia.platform.internal.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.LoginPermission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.security.ReportPermission;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.UserRolesConfig;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Permissions from the ACLs of the projects and the user account vault, as the started program serves them
 * (user management: UserManagementTest).
 */
class SecurityTest
{
    private static IPlatform platform;
    private static ISecurityService security;
    /**
     * Logged in once and reused as the acting user of every transaction in this class.
     */
    private static Subject admin;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        security = platform.lookupService(ISecurityService.class);
        admin = security.login("admin", "admin-secret", "test");
    }

    private static void inTransaction(Subject user, TestServer.Work work) throws Exception
    {
        TestServer.inTransaction(user, work);
    }

    /** A project: a repository folder with a .cydevia folder in it. */
    private static IContextId project(String name) throws Exception
    {
        // The folder and its .cydevia child are made and committed before the context lookup.
        inTransaction(admin, () -> platform.lookupService(IRepositoryService.class).getConnection(IRepositoryService.DEFAULT)
                .makeFolders(Location.getLocationWithRepository("default", "/" + name + "/.cydevia")));
        // The id comes from the context of the project folder, not of .cydevia.
        return platform.lookupService(IContextService.class).getLocationContext(Location.getLocationWithRepository("default", "/" + name), false).getId();
    }

    private static boolean eventually(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 checks 100 ms apart, about ten seconds, stopping at the first true; the final
        // call re-evaluates, so the result is the state after the last wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    void anAclSavedForAProjectGrantsItsRoleThereAndNowhereElse() throws Exception
    {
        IContextId granting = project("AclGranting");
        IContextId other = project("AclOther");
        // Reviewer is granted reports.read at the top level; under the com.cydevia subtree guest
        // is denied the relative id reports.read, which the denial message later shows as
        // com.cydevia.reports.read.
        Document acl = DOMHelper.parseDocument(new ByteArrayInputStream(("<acl>"
                + "<role name=\"reviewer\"><grant permission=\"com.cydevia.reports.read\"/></role>"
                + "<permission name=\"com.cydevia\"><role name=\"guest\"><deny permission=\"reports.read\"/></role></permission>"
                + "</acl>").getBytes(StandardCharsets.UTF_8)), "UTF-8");
        inTransaction(admin, () -> {
            // The ACL is saved for the granting project only, while the reviewer role is given in
            // both, so the other project shows that the role alone grants nothing.
            platform.lookupService(IRepositoryConfigService.class).saveConfiguration("security:acls", granting, acl);
            security.addContextRoleToUser("carol", "reviewer", granting);
            security.addContextRoleToUser("carol", "reviewer", other);
            security.addContextRoleToUser("dave", "guest", granting);
        });

        // the factory of the prefix makes the permission
        IPermission read = security.constructPermission("com.cydevia.reports.read");
        assertEquals(ReportPermission.class, read.getClass());
        // Polled rather than asserted once; once it holds, the remaining checks run against the
        // applied ACL.
        assertTrue(eventually(() -> security.hasPermission("carol", read, granting)));
        assertFalse(security.hasPermission("carol", read, other));
        // A null context refuses as well, so the project grant is not a global one.
        assertFalse(security.hasPermission("carol", read, null));
        // the parent of read (update) is not granted by a grant of read
        assertFalse(security.hasPermission("carol", security.constructPermission("com.cydevia.reports.update"), granting));

        // The explicit deny yields an exception carrying the permission, the user and a Denied by
        // suffix naming the denying rule.
        PermissionDeniedException denied = assertThrows(PermissionDeniedException.class, () -> security.checkPermission("dave", read, granting));
        assertEquals(read, denied.getPermission());
        assertEquals("dave", denied.getUser());
        assertTrue(denied.getMessage().endsWith("Denied by: com.cydevia.reports.read"), denied.getMessage());
        PermissionDeniedException unassigned = assertThrows(PermissionDeniedException.class, () -> security.checkPermission("carol", read, other));
        // Where no rule in the other project touches the permission, the refusal has no Denied by
        // part, which tells an explicit deny from a missing grant.
        assertFalse(unassigned.getMessage().contains("Denied by"), unassigned.getMessage());
        security.checkPermission("carol", read, granting);
    }

    @Test
    void aGlobalRoleIsCreatedGivenListedAndRemovedInANewRepository() throws Exception
    {
        inTransaction(admin, () -> {
            security.createGlobalRole("release-manager");
            security.addGlobalRoleToUser("erin", "release-manager");
        });
        // Roles and members are read after the transaction has committed.
        assertTrue(security.getGlobalRoles().contains("release-manager"));
        assertTrue(security.getUsersForGlobalRole("release-manager").contains("erin"));

        // Removing the role also drops it from its member's list, with no separate removal of the
        // assignment.
        inTransaction(admin, () -> security.removeGlobalRole("release-manager"));
        assertFalse(security.getGlobalRoles().contains("release-manager"));
        assertFalse(security.getUsersForGlobalRole("release-manager").contains("erin"));
    }

    @Test
    void theSystemUserHasEveryPermissionButLogin() throws Exception
    {
        IContextId project = project("SystemUserProject");
        // The system user passes both with a project context and with none.
        assertTrue(security.hasPermission(TestServer.SYSTEM_USER, security.constructPermission("com.cydevia.administration.modify"), project));
        assertTrue(security.hasPermission(TestServer.SYSTEM_USER, security.constructPermission("com.cydevia.security.user.manage"), null));
        // LoginPermission is the exception: hasPermission, the login policy and checkPermission
        // all refuse it for the system user, while the administrator can log in.
        assertFalse(security.hasPermission(TestServer.SYSTEM_USER, new LoginPermission(), null));
        ILoginPolicy loginPolicy = platform.lookupService(ILoginPolicy.class);
        assertFalse(loginPolicy.canLogin(TestServer.SYSTEM_USER));
        assertTrue(loginPolicy.canLogin("admin"));
        assertThrows(PermissionDeniedException.class, () -> security.checkPermission(TestServer.SYSTEM_USER, new LoginPermission(), null));
    }

    @Test
    void aFieldsModifyPermissionDependsOnTheReadOfTheSameField()
    {
        // A parentless fields node; the field nodes below derive their parent ids from their own
        // permission ids.
        PermsNode fields = new PermsNode(null, "com.cydevia.persistence.object.WorkItem.fields", false);
        String field = "com.cydevia.persistence.object.WorkItem.fields.modifyReason";
        // A field's modify has two parents, that field's read first and then the object's modify;
        // a field's read has only the object's read.
        assertEquals(java.util.List.of(field + ".read", "com.cydevia.persistence.object.WorkItem.modify"),
                new PerFieldPermissionNode(fields, field + ".modify", "modifyReason", true).getParentPermissionIds());
        assertEquals(java.util.List.of("com.cydevia.persistence.object.WorkItem.read"),
                new PerFieldPermissionNode(fields, field + ".read", "modifyReason", true).getParentPermissionIds());
    }

    @Test
    void aCustomSetQueryOfTwoBracketedPartsKeepsItsBracketsWhenUnwrapped()
    {
        String query = "(status:open) OR (type:task)";
        // The first bracket closes before OR, so it does not enclose the whole query and unwrap
        // returns it unchanged, while ((q)) loses both pairs.
        assertEquals(query, CustomSet.unwrap(query));
        // For this query enrich with an object type and removeEnrichment undo each other.
        assertEquals(query, CustomSet.removeEnrichment(CustomSet.enrich("workItem", query)));
        assertEquals("q", CustomSet.unwrap("((q))"));
    }

    @Test
    void aUserRolesConfigKeepsTheUsersOfItsGrandparentWhenARoleIsAdded()
    {
        // Three levels: the global config holds one user, the middle one another, and the project
        // config starts empty.
        UserRolesConfig global = userRoles(null, "<user-roles><user name=\"ann\"><role name=\"admin\"/></user></user-roles>");
        UserRolesConfig project = userRoles(userRoles(global, "<user-roles><user name=\"bob\"><role name=\"guest\"/></user></user-roles>"), "<user-roles/>");
        // Adding a role at the leaf keeps the inherited users: getUsers gives the union of all
        // three levels, and the grandparent's user keeps its declared roles.
        project.addUserRole("carol", "reviewer");
        assertEquals(Set.of("ann", "bob", "carol"), project.getUsers());
        assertEquals(Set.of("admin"), project.getUserRoles("ann"));
    }

    private static UserRolesConfig userRoles(UserRolesConfig parent, String xml)
    {
        return new UserRolesConfig(parent, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void theVaultKeepsARecordEncryptedAndGivesItBack() throws Exception
    {
        UserAccountVault vault = UserAccountVault.getInstance();
        // update takes records to put and a list of keys to remove; here nothing is removed.
        vault.update(Map.of("mail-server", new UserAccountVault.Credentials("mailer", "mail-secret")), null);

        UserAccountVault.Credentials read = vault.getCredentialsForKey("mail-server");
        assertEquals("mailer", read.getUser());
        assertEquals("mail-secret", read.getPassword());
        // The vault file is found under the data directory named by the com.cydevia.data system
        // property.
        Path accounts = Path.of(System.getProperty("com.cydevia.data"), "user-account-vault", "accounts.xml");
        String stored = Files.readString(accounts);
        assertTrue(stored.contains("<key>mail-server</key>"), stored);
        // The key is stored readable, the password is not present as plain text.
        assertFalse(stored.contains("mail-secret"), stored);

        // Removal by key: tryGetCredentialsForKey then gives null, and the file's contents change.
        vault.update(null, java.util.List.of("mail-server"));
        assertNull(vault.tryGetCredentialsForKey("mail-server"));
        assertNotEquals(stored, Files.readString(accounts));
    }
}
