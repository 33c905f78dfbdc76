/*
 * Jetty login service backed by the WebAppUser table, optionally limited to users who hold at
 * least one of the given roles.
 */
package z9.webapp.auth;

import java.util.*;

import org.eclipse.jetty.security.*;
import org.eclipse.jetty.util.security.Credential;

import z9.daemon.Z9DaemonGlobals;
import z9.om.cred.WebAppUser;
import z9.om.cred.priv.AppPrivRole;

public class WebAppLoginService extends AbstractLoginService {
    private final Z9DaemonGlobals daemonGlobals;
    private final Set<AppPrivRole> restrictTo;

    public WebAppLoginService(String realm, String logPrefix, Z9DaemonGlobals daemonGlobals, boolean useCache, Set<AppPrivRole> restrictTo) {
        setName(realm);
        this.daemonGlobals = daemonGlobals;
        this.restrictTo = restrictTo;
    }

    @Override
    protected UserPrincipal loadUserInfo(String username) {
        // Looks the user up by primary key in a session that fromSession opens and closes.
        WebAppUser user = daemonGlobals.dbMgr.getSessionFactory().fromSession(session -> session.find(WebAppUser.class, username));
        // Example with restrictTo {OPERATOR}: a user with {OPERATOR} passes, while a user with
        // {ADMIN} is disjoint and is rejected. An empty restrictTo rejects everyone, and null
        // admits any stored user.
        if (user == null || restrictTo != null && Collections.disjoint(restrictTo, user.appPrivRoles)) {
            return null;
        }
        // Jetty reads the stored password as a credential string, so a plain value is compared as
        // it is.
        return new UserPrincipal(username, Credential.getCredential(user.password));
    }

    @Override
    protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
        return List.of();
    }
}
