/*
 * Jetty login service that checks passwords against LDAP by binding as the user; it grants no
 * roles.
 */
package z9.webapp.auth;

import java.text.MessageFormat;
import java.util.*;

import javax.naming.*;
import javax.naming.directory.InitialDirContext;

import org.eclipse.jetty.security.*;
import org.eclipse.jetty.util.security.Credential;

import z9.config.Z9DaemonConfig;
import z9.daemon.Z9DaemonGlobals;

/** Checks a password by a simple bind; an empty one never logs in. */
public class LdapLoginService extends AbstractLoginService {
    private final Z9DaemonConfig config;

    public LdapLoginService(String realm, Z9DaemonGlobals daemonGlobals, boolean useCache) {
        setName(realm);
        config = daemonGlobals.daemonConfig;
    }

    @Override
    protected UserPrincipal loadUserInfo(String username) {
        // Without an LDAP URL, every user is unknown. With one, any name gets a principal, and the
        // real check happens at bind time.
        return config.ldapUrl == null ? null : new UserPrincipal(username, new Credential() {
            @Override
            public boolean check(Object password) {
                try {
                    // ldapUserDn is a MessageFormat pattern filled with the user name; e.g.
                    // "uid={0},dc=z9" and carol give "uid=carol,dc=z9". The context is closed at
                    // once, because only a successful bind matters. The Map is copied into a
                    // Hashtable because InitialDirContext takes a Hashtable.
                    new InitialDirContext(new Hashtable<>(Map.of(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory", Context.PROVIDER_URL, config.ldapUrl,
                            Context.SECURITY_PRINCIPAL, MessageFormat.format(config.ldapUserDn, username), Context.SECURITY_CREDENTIALS, password))).close();
                    // Checked after the bind, because an LDAP simple bind with an empty password
                    // can succeed without verifying anything.
                    return !"".equals(password);
                } catch (NamingException e) {
                    // A wrong password, an unknown entry or an unreachable server all end here as
                    // a failed login.
                    return false;
                }
            }
        });
    }

    @Override
    protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
        return List.of();
    }
}
