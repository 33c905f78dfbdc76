/*
 * Database entity for a web login: the name is the key, the password is a stored credential
 * string, and the role names are kept in a separate table that is loaded with the user.
 */
package z9.om.cred;

import jakarta.persistence.*;

import java.util.Set;

import z9.om.cred.priv.AppPrivRole;

@Entity
public class WebAppUser {
    @Id
    public String name;
    public String password;
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    public Set<AppPrivRole> appPrivRoles;
}
