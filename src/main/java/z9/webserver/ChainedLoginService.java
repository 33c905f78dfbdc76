/*
 * Login service that asks a fixed list of other services in order and accepts the first one that
 * authenticates the user.
 */
package z9.webserver;

import java.util.*;
import java.util.function.Function;

import org.eclipse.jetty.security.*;
import org.eclipse.jetty.server.*;

public class ChainedLoginService extends AbstractLoginService {
    private final LoginService[] loginServices;

    public ChainedLoginService(String name, LoginService[] loginServices) {
        setName(name);
        this.loginServices = loginServices;
        for (LoginService loginService : loginServices) {
            // As beans, the child services start and stop together with this service.
            addBean(loginService);
            loginService.setIdentityService(getIdentityService());
        }
    }

    @Override
    public UserIdentity login(String username, Object credentials, Request request, Function<Boolean, Session> getOrCreateSession) {
        // Once one service succeeds, the later ones are not asked; with an empty list or no
        // success, the result is null and the login fails.
        return Arrays.stream(loginServices).map(s -> s.login(username, credentials, request, getOrCreateSession))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    protected UserPrincipal loadUserInfo(String username) {
        // Not reached by login above, which is overridden to go straight to the child services.
        return null;
    }

    @Override
    protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
        return List.of();
    }
}
