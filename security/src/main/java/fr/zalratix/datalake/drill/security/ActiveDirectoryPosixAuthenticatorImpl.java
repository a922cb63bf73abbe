/*
 * Authenticates Drill users with an LDAP simple bind against Active Directory, then searches the
 * directory for the user's entry and keeps only the groups whose CN matches a configured pattern.
 * setup must run first: it stores the domain, URL and group pattern, and it can install
 * ActiveDirectoryPosixSecurityManager JVM-wide. authenticate binds, searches with retrieveUser,
 * rejects users left with no matching group, and caches the User under the name the client gave in
 * the static USERS map. Bind failures are turned into user-facing messages by reading the Active
 * Directory sub-error code in the exception text.
 */
package fr.zalratix.datalake.drill.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.ExecConstants;
import org.apache.drill.exec.exception.DrillbitStartupException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticationException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticator;
import org.apache.drill.exec.rpc.user.security.UserAuthenticatorTemplate;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UserAuthenticatorTemplate(type = "activeDirectoryPosixAuthenticatorType")
public class ActiveDirectoryPosixAuthenticatorImpl implements UserAuthenticator {
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryPosixAuthenticatorImpl.class);

    /**
     * Clé de configuration du domain LDAP dans drill_override.conf. Exemple : "entreprise.example"
     */
    private static final String LDAP_DOMAIN = "ldap.domain";

    /**
     * Clé de configuration de l'url de l'annuaire LDAP dans drill_override.conf. Exemple : "ldap://ad.entreprise.example:389"
     */
    private static final String LDAP_URL = "ldap.url";

    /**
     * The optional group prefix read from configuration. setup appends a capture group to it, so
     * only the part after the prefix is kept as the group name.
     */
    private static final String LDAP_GROUP = "ldap.group";
    private static final String PATTERN_ALL = "(.*)";

    /**
     * The {0} placeholder is filled from the search's filter arguments. JNDI encodes those
     * arguments, so special characters in the bind principal do not change the filter's structure.
     */
    private static final String QUERY_USER = "(&(objectClass=user)(userPrincipalName={0}))";

    /**
     * Map d'utilisateurs authentifiés.
     */
    protected static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private String ldapDomain;

    private String ldapUrl;

    private String ldapGroupPattern;

    @Override
    public void setup(DrillConfig drillConfig) throws DrillbitStartupException {
        if (drillConfig.hasPath(LDAP_DOMAIN)) {
            ldapDomain = drillConfig.getString(LDAP_DOMAIN);
            if (drillConfig.hasPath(LDAP_URL)) {
                ldapUrl = drillConfig.getString(LDAP_URL);
                if (drillConfig.hasPath(LDAP_GROUP)) {
                    // Example: ldap.group = "datalake_" gives "datalake_(.*)". A group CN
                    // "datalake_sales" then maps to "sales". Without the key, "(.*)" maps every CN
                    // to itself.
                    ldapGroupPattern = drillConfig.getString(LDAP_GROUP) + PATTERN_ALL;
                } else {
                    ldapGroupPattern = PATTERN_ALL;
                }

                if (Boolean.TRUE.equals(drillConfig.getBoolean(ExecConstants.IMPERSONATION_ENABLED))) {
                    // This replaces the security manager for the whole JVM, not just for this
                    // authenticator.
                    System.setSecurityManager(new ActiveDirectoryPosixSecurityManager());
                }
            } else {
                throw new DrillbitStartupException("Path " + LDAP_URL + " is undefined");
            }

        } else {
            throw new DrillbitStartupException("Path " + LDAP_DOMAIN + " is undefined");
        }
    }

    @Override
    public void authenticate(String username, String password) throws UserAuthenticationException {
        DirContext dirContext = null;
        // This is computed before the password check so the catch block can use it. bindPrincipal
        // passes a null name through unchanged.
        String bindPrincipal = bindPrincipal(username);

        // The password is rejected before any connection is opened. A simple bind with an empty
        // password counts in LDAP as an unauthenticated bind, which can succeed without any
        // credentials being checked.
        if (password == null || password.isEmpty()) {
            throw badCredentials();
        }

        try {
            Hashtable<String, String> environnement = createEnvironnement(username, password);

            // Building the context carries out the bind with the credentials in the environment,
            // so wrong credentials surface here as an AuthenticationException.
            dirContext = new InitialDirContext(environnement);

            User user = retrieveUser(bindPrincipal, dirContext);

            // Impose de faire parti du groupe datalake
            if (user.getGroups().isEmpty()) {
                // An empty list covers two cases: no memberOf CN matched the group pattern, or the
                // search found no entry at all. This exception is not a NamingException, so it
                // skips the catch below, but the finally still closes the context.
                throw new UserAuthenticationException("You are not a member of the datalake group");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Ajout de {} dans la map des utilisateurs connectés pour {}", username, user);
            }

            // The key is the username as the client typed it, not the bind principal. A new login
            // replaces the earlier User for that key.
            USERS.put(username, user);
        } catch (NamingException e) {
            logger.error("Erreur lors de la création de la connexion à l'AD", e);
            if ((e instanceof AuthenticationException) || (e instanceof OperationNotSupportedException)) {
                // handleBindException throws if it finds a sub-error code in the message, so the
                // next line is reached only when no code can be parsed.
                handleBindException(bindPrincipal, e);
                throw badCredentials(e);
            }

            // Any other naming error, for example a failed search or an unreachable server, passes
            // its message to the client without the bind-specific mapping.
            throw new UserAuthenticationException(e.getMessage());
        } finally {
            // The context is closed on every path, including after a bind or group failure. A
            // close error is only logged, so it cannot hide the exception already being thrown.
            if (dirContext != null) {
                try {
                    dirContext.close();
                } catch (NamingException e) {
                    logger.error("Erreur lors de la fermeture de la connexion à l'AD", e);
                }
            }
        }
    }

    /**
     * Crée l'environnement de connexion au serveur LDAP.
     * @param principal nom d'utilisateur.
     * @param password mot de passe.
     * @return l'environnement JNDI.
     */
    private Hashtable<String, String> createEnvironnement(String principal, String password) {
        Hashtable<String, String> env = new Hashtable<>();

        // This selects the JDK's built-in LDAP provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);

        // bindPrincipal is applied to the raw username here. Passing a name that is already
        // qualified would leave it unchanged, because it already contains "@".
        env.put(Context.SECURITY_PRINCIPAL, bindPrincipal(principal));
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        // The provider returns these attributes as byte[] instead of decoding them as strings.
        env.put("java.naming.ldap.attributes.binary", "objectSid tokenGroups");

        if (logger.isDebugEnabled()) {
            logger.debug("Environnement configuration :");
            for (Map.Entry<String, String> entry : env.entrySet()) {
                // The credential entry is masked in the debug dump, and every other entry is
                // logged as is.
                if (Context.SECURITY_CREDENTIALS.equals(entry.getKey())) {
                    // Si c'est le mot de passe on filtre
                    logger.debug(entry.getKey() + " -> " + " ********************** ");
                } else {
                    logger.debug(entry.getKey() + " -> " + entry.getValue());
                }
            }
        }

        return env;
    }

    /**
     * Complète le nom d'utilisateur par le nom de l'annuaire au format RFC 2822, si cela n'est pas déjà le cas comme un nom d'utilisateur de domaine.
     * @param principal nom d'utilisateur.
     * @return nom d'utilisateur au format RFC 2822.
     */
    private String bindPrincipal(String principal) {
        String fullname = principal;
        if (principal != null && !principal.contains("@")) {
            fullname = principal + "@" + ldapDomain;
        }
        return fullname;
    }

    /**
     * Construit le DN de la racine LDAP du domaine.
     * @return DN de la racine du domaine.
     */
    private LdapName buildRoot() {
        List<Rdn> rdns = new ArrayList<>();
        // Example: "entreprise.example" splits into ["entreprise", "example"].
        String[] domains = ldapDomain.split("\\.");

        for (String domain : domains) {
            try {
                // Each label is inserted at index 0, which gives [DC=example, DC=entreprise].
                // LdapName keeps its list rightmost-first, so the result reads
                // "DC=entreprise,DC=example".
                rdns.add(0, new Rdn("DC", domain));
            } catch (InvalidNameException e) {
                // A label that cannot form an Rdn is logged and skipped, so the root is built from
                // the remaining labels.
                logger.error("Erreur : ", e);
            }
        }
        return new LdapName(rdns);
    }

    /**
     * Recherche les éléments d'identité de l'utilisateur dans l'annuaire LDAP : son nom, son DN et ses groupes correspondant au motif configuré.
     * @param bindPrincipal nom d'utilisateur au format RFC 2822.
     * @param dirContext contexte de connexion à l'annuaire.
     * @return l'utilisateur trouvé.
     * @throws NamingException
     */
    private User retrieveUser(String bindPrincipal, DirContext dirContext) throws NamingException {
        User user = new User();

        SearchControls controls = new SearchControls();
        // The search covers the whole tree below the domain root built by buildRoot.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[] {"cn", "distinguishedName", "objectSid", "memberof"});
        Object[] params = {bindPrincipal};

        NamingEnumeration<SearchResult> results = dirContext.search(buildRoot(), QUERY_USER, params, controls);

        // Only the first result is read. If nothing matches, the returned User has no groups, and
        // authenticate rejects it.
        if (results.hasMoreElements()) {
            SearchResult searchResult = results.nextElement();
            Attributes attributes = searchResult.getAttributes();

            // Récupère le nom
            Attribute cn = attributes.get("cn");
            if (cn != null) {
                // get() returns only the first value of the attribute.
                user.setUsername(cn.get().toString());
            }

            // Récupère le dn
            Attribute dn = attributes.get("distinguishedName");
            if (dn != null) {
                user.setDn(dn.get().toString());
            }

            // Récupère les groupes
            Pattern groupPattern = Pattern.compile(ldapGroupPattern);
            Attribute memberof = attributes.get("memberof");
            if (memberof != null) {
                for (int i = 0; i < memberof.size(); i++) {
                    // Each memberOf value is the full DN of a group, parsed here so that its RDNs
                    // can be examined one by one.
                    LdapName name = new LdapName((String) memberof.get(i));
                    for (Rdn rdn : name.getRdns()) {
                        // Every CN RDN of the DN is tested against the pattern, not only the first
                        // one. Example: "CN=datalake_sales,OU=Groups,DC=entreprise,DC=example"
                        // with pattern "datalake_(.*)" adds "sales".
                        if ("CN".equalsIgnoreCase(rdn.getType())) {
                            Matcher matcher = groupPattern.matcher(rdn.getValue().toString());
                            if (matcher.matches()) {
                                user.getGroups().add(matcher.group(1));
                                logger.debug("Group : '{}' match pattern '{}', mapping to '{}'", rdn.getValue(), groupPattern.pattern(), matcher.group(1));
                            } else if (logger.isDebugEnabled()) {
                                logger.debug("Group : '{}' doesn't match pattern '{}'", rdn.getValue(), groupPattern.pattern());
                            }
                        }
                    }
                }
            }

        }
        // The enumeration is closed on both paths, whether or not an entry was found.
        results.close();
        return user;
    }

    private List<String> extractGroupSid(User user, DirContext dirContext) throws NamingException {
        List<String> groups = new ArrayList<>();
        String[] returnedAtts = {"tokenGroups"};

        // Create the search controls
        SearchControls searchContext = new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, returnedAtts, false, false);

        // récupère les groupes de l'utilisateur
        NamingEnumeration<SearchResult> results = dirContext.search(user.getDn(), "(&(objectClass=user))", searchContext);

        // Récupère les sids
        while (results.hasMoreElements()) {
            SearchResult item = results.next();
            Attributes metadata = item.getAttributes();
            Attribute attribute = metadata.get("tokenGroups");

            NamingEnumeration<?> tokens = attribute.getAll();
            while (tokens.hasMore()) {
                byte[] sid = (byte[]) tokens.next();
                groups.add(binarySidToStringSid(sid));
            }
        }

        return groups;
    }

    /**
     * Convertit un tableau binaire code de bytes représentant un SID en chaîne.
     * @param SID SID au format binaire.
     * @return SID au format chaîne.
     */
    private static String binarySidToStringSid(byte[] SID) {
        // Ajout du préfixe «S» standard.
        String strSID = "S";

        // Ajout du numéro de version.
        long version = SID[0];

        strSID = strSID + "-" + Long.toString(version);

        // Ajout de l'identifiant d'autorité d'émission SID 48 bits (non signés, big-endian).
        // Les bits les plus significatifs (MSB) sont attendus au début du tableau.
        long authority = SID[4];

        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
        }

        strSID = strSID + "-" + Long.toString(authority);

        // Ajout de la partie supérieure de l'identifiant d'autorité d'émission SID SubAuthority Count
        // On effectue un décalage des bits afin de convertir le compte en unsigned-char.
        long count = SID[2];
        count <<= 8;
        count += SID[1] & 0xFF;

        // Ajout de la relation d'identificateur relatif un à la fois (S-1-5-21-3623811015-3361044348-30300820-1013)
        for (int j = 0; j < count; j++) {
            long rid = (SID[11 + (j * 4)] & 0xFF);
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += SID[11 - k + (j * 4)] & 0xFF;
            }

            strSID = strSID + "-" + Long.toString(rid);
        }

        return strSID;
    }

    // Spécifique à Active Directory
    private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");
    /**
     * These values are compared with the hex number that parseSubErrorCode extracts from the bind
     * error message.
     */
    private static final int USERNAME_NOT_FOUND = 0x525;
    private static final int INVALID_PASSWORD = 0x52e;
    private static final int NOT_PERMITTED = 0x530; // login time restriction
    private static final int PASSWORD_EXPIRED = 0x532;
    private static final int ACCOUNT_DISABLED = 0x533;
    private static final int ACCOUNT_EXPIRED = 0x701;
    private static final int PASSWORD_NEEDS_RESET = 0x773;
    private static final int ACCOUNT_LOCKED = 0x775;

    /**
     * Project a {@link NamingException} relative message into a {@link UserAuthenticationException}.
     */
    private void handleBindException(String bindPrincipal, NamingException exception) throws UserAuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Authentication for " + bindPrincipal + " failed:" + exception);
        }
        String message = exception.getMessage();

        int subErrorCode = parseSubErrorCode(message);
        // A result of -1 means no code was found. The method returns without throwing, and the
        // caller then throws the generic bad-credentials error.
        if (subErrorCode <= 0) {
            logger.debug("Failed to locate AD-specific sub-error code in message");
            return;
        }
        logger.info("Active Directory authentication failed: " + subCodeToLogMessage(subErrorCode));
        // This call always throws, so handleBindException never returns normally once a code has
        // been parsed.
        raiseExceptionForErrorCode(subErrorCode, exception);
    }

    private int parseSubErrorCode(String message) {
        // The pattern must match the whole message. Example: "... data 52e, v2580" captures "52e".
        Matcher m = SUB_ERROR_CODE.matcher(message);
        if (m.matches()) {
            // The captured text is read as hex: "52e" gives 0x52e (1326), which is
            // INVALID_PASSWORD.
            return Integer.parseInt(m.group(1), 16);
        }
        return -1;
    }

    private void raiseExceptionForErrorCode(int code, NamingException exception) throws UserAuthenticationException {
        // Only four codes get their own message. All others, including unknown user and wrong
        // password, produce the same "Bad credentials" error.
        switch (code) {
        case PASSWORD_EXPIRED:
            throw new UserAuthenticationException("Le mot de passe de l'utilisateur est périmé");
        case ACCOUNT_DISABLED:
            throw new UserAuthenticationException("Le compte de l'utilisateur est desactivé");
        case ACCOUNT_EXPIRED:
            throw new UserAuthenticationException("Le compte de l'utilisateur a expiré");
        case ACCOUNT_LOCKED:
            throw new UserAuthenticationException("Le compte de l'utilisateur est vérouillé");
        default:
            throw badCredentials(exception);
        }
    }

    /**
     * This text goes only to the server log, never to the client.
     */
    private String subCodeToLogMessage(int code) {
        switch (code) {
        case USERNAME_NOT_FOUND:
            return "User was not found in directory";
        case INVALID_PASSWORD:
            return "Supplied password was invalid";
        case NOT_PERMITTED:
            return "User not permitted to logon at this time";
        case PASSWORD_EXPIRED:
            return "Password has expired";
        case ACCOUNT_DISABLED:
            return "Account is disabled";
        case ACCOUNT_EXPIRED:
            return "Account expired";
        case PASSWORD_NEEDS_RESET:
            return "User must reset password";
        case ACCOUNT_LOCKED:
            return "Account locked";
        default:
            // Example: an unlisted code 0x52f is logged as "Unknown (error code 52f)".
            return "Unknown (error code " + Integer.toHexString(code) + ")";
        }
    }

    private UserAuthenticationException badCredentials() {
        return new UserAuthenticationException("Bad credentials");
    }

    private UserAuthenticationException badCredentials(Throwable cause) {
        // initCause returns Throwable, so the result is cast back to keep the cause attached to
        // the returned exception.
        return (UserAuthenticationException) new UserAuthenticationException("Bad credentials").initCause(cause);
    }

    @Override
    public void close() throws IOException {
        // USERS is static, so this clears the cached users of every instance.
        USERS.clear();
    }

}
