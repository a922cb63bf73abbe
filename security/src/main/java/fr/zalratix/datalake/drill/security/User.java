/*
 * Mutable holder for an account's name, directory DN and group list. The groups list is created
 * once and handed out live by getGroups, so callers fill it in place; toString prints all three
 * fields.
 */
package fr.zalratix.datalake.drill.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilisateur authentifié dans l'annuaire : son nom, son DN et ses groupes datalake.
 */
public class User {

    private String username;

    private String dn;

    private final List<String> groups = new ArrayList<>();

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "User [username=" + username + ", dn=" + dn + ", groups=" + groups + "]";
    }
}
