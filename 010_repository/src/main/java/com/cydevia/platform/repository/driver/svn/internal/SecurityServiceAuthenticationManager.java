/*
 * Supplies SVNKit with credentials that the platform security service holds for the current user
 * and one named repository. Only password authentication is answered, and only once per request:
 * getFirstAuthentication builds it from the stored login id and password, and
 * getNextAuthentication always gives nothing, so a rejected login is not retried. Acknowledgement
 * hooks, trust and proxy hooks, and the provider and forced-flag setters do nothing. Fixed connect
 * and read timeouts are reported.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;

import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

public class SecurityServiceAuthenticationManager implements ISVNAuthenticationManager {
    private static final Logger log = Logger.getLogger(SecurityServiceAuthenticationManager.class);

    private ISecurityService securityService;
    /**
     * Key passed to getCurrentUserCredentials, selecting which repository's stored credentials are
     * used.
     */
    private String repoName;

    public SecurityServiceAuthenticationManager(ISecurityService securityService, String repoName) {
        this.securityService = securityService;
        this.repoName = repoName;
    }


    @Override
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) {

    }

    @Override
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) {
        // Any kind other than PASSWORD gets null.
        if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            IUserCredentials credentials = securityService.getCurrentUserCredentials(repoName);

            if (credentials == null) {
                Subject subject = securityService.getCurrentSubject();
                // A new exception is logged only to record the call stack of the thread that had
                // no credentials, alongside its subject.
                log.info("No credentials; subject: " + subject, new Exception("[STACK TRACE]"));
                return null;
            }

            // The false argument disallows storing this password.
            return new SVNPasswordAuthentication(credentials.getLoginId(), credentials.getPassword(), false);
        } else {
            return null;
        }
    }

    @Override
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) {
        return null;
    }

    @Override
    public ISVNProxyManager getProxyManager(SVNURL url) {
        return null;
    }

    @Override
    public void acknowledgeTrustManager(TrustManager trustManager) {

    }

    @Override
    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        return null;
    }

    @Override
    public boolean isAuthenticationForced() {
        // Always reports authentication as forced; the setter below ignores its argument.
        return true;
    }

    public void setAuthenticationForced(boolean forced) {

    }

    @Override
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
        log.warn("Trying to set auth provider, ignored");
    }

    @Override
    public int getConnectTimeout(SVNRepository svnRepository) {
        // 1,000 × 60 = 60,000 ms, one minute to connect; the read timeout below is 3,600,000 ms,
        // one hour.
        return 1_000 * 60;
    }

    @Override
    public int getReadTimeout(SVNRepository svnRepository) {
        return 1_000 * 60 * 60;
    }
}
