/*
 * Authenticates Drill users through a JAAS login and keeps each user's resulting Subject in the
 * shared static SUBJECTS map. setup must run first: it checks the configuration and copies the
 * JAAS settings into JVM system properties, and only if impersonation is enabled does it install
 * ActiveDirectoryACLSecurityManager. That manager later reads SUBJECTS and compares the stored
 * principals' names against the SIDs in file ACLs. Each call to authenticate replaces the user's
 * entry, and close empties the map.
 */
package fr.zalratix.datalake.drill.security;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.ExecConstants;
import org.apache.drill.exec.exception.DrillbitStartupException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticationException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticator;
import org.apache.drill.exec.rpc.user.security.UserAuthenticatorTemplate;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UserAuthenticatorTemplate(type = "activeDirectoryAuthenticatorType")
public class ActiveDirectoryACLAuthenticatorImpl implements UserAuthenticator {

    /**
     * Each key is used twice: as a path in the Drill configuration and as the name of the JVM
     * system property it is copied into.
     */
    private static final String JAVAX_SECURITY_AUTH_USE_SUBJECT_CREDS_ONLY = "javax.security.auth.useSubjectCredsOnly";

    private static final String JAVA_SECURITY_AUTH_LOGIN_CONFIG = "java.security.auth.login.config";
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryACLAuthenticatorImpl.class);

    /** Map containing the JAAS Subject of each authenticated user, with Waffle backend **/
    protected static final Map<String, Subject> SUBJECTS = new ConcurrentHashMap<>();

    @Override
    public void setup(DrillConfig drillConfig) throws DrillbitStartupException {
        // The checks are nested in a fixed order: config path present, file exists, then the
        // useSubjectCredsOnly path present. A failure at any level aborts Drillbit startup before
        // any later property is set.
        if (drillConfig.hasPath(JAVA_SECURITY_AUTH_LOGIN_CONFIG)) {
            // Teste l'existence du fichier de configuration JAAS.
            File file = new File(drillConfig.getString(JAVA_SECURITY_AUTH_LOGIN_CONFIG));
            if (file.exists()) {
                // JAAS looks up its login configuration file through this system property, so the
                // LoginContext created in authenticate depends on it being set here.
                System.setProperty(JAVA_SECURITY_AUTH_LOGIN_CONFIG, drillConfig.getString(JAVA_SECURITY_AUTH_LOGIN_CONFIG));
                if (drillConfig.hasPath(JAVAX_SECURITY_AUTH_USE_SUBJECT_CREDS_ONLY)) {
                    System.setProperty(JAVAX_SECURITY_AUTH_USE_SUBJECT_CREDS_ONLY, drillConfig.getString(JAVAX_SECURITY_AUTH_USE_SUBJECT_CREDS_ONLY));
                    if (Boolean.TRUE.equals(drillConfig.getBoolean(ExecConstants.IMPERSONATION_ENABLED))) {
                        // The security manager is installed for the whole JVM, not just this
                        // authenticator, and only when both JAAS properties are set and
                        // impersonation is on.
                        System.setSecurityManager(new ActiveDirectoryACLSecurityManager());
                    }
                } else {
                    throw new DrillbitStartupException("Path " + JAVAX_SECURITY_AUTH_USE_SUBJECT_CREDS_ONLY + " is undefined");
                }
            } else {
                throw new DrillbitStartupException("File " + JAVA_SECURITY_AUTH_LOGIN_CONFIG + " does not exist");
            }
        } else {
            throw new DrillbitStartupException("Path " + JAVA_SECURITY_AUTH_LOGIN_CONFIG + " is undefined");
        }
    }

    @Override
    public void authenticate(final String user, final String password) throws UserAuthenticationException {
        try {
            // The name "LoginJaas" must match an entry in the JAAS file set in setup. If it does
            // not, the constructor throws LoginException, which is handled like a failed login.
            final LoginContext context = new LoginContext("LoginJaas", new CallbackHandler() {

                @Override
                public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    // Only NameCallback and PasswordCallback are answered. Any other callback type
                    // is skipped without raising UnsupportedCallbackException.
                    for (final Callback callback : callbacks) {
                        if (callback instanceof PasswordCallback) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Setting password to : ***************");
                            }
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        }
                        if (callback instanceof NameCallback) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Try connection for user : {}", user);
                            }
                            ((NameCallback) callback).setName(user);
                        }
                    }

                }
            });
            // login throws LoginException on rejected credentials. The Subject is stored only
            // after it succeeds, so a failed attempt leaves any earlier entry for the user
            // untouched.
            context.login();

            // Récupère le subject
            final Subject adSubject = context.getSubject();
            // On stocke subject pour chaque utilisateur
            SUBJECTS.put(user, adSubject);
            if (logger.isDebugEnabled()) {
                logger.debug("Setting user : {} to Subject ", user);
                for (Principal p : adSubject.getPrincipals()) {
                    logger.debug("        -> {}", p.getName());
                }
            }
        } catch (LoginException e) {
            logger.error("Connection failed for : " + user, e);
            // The client gets a message without the cause, while the full exception goes to the
            // error log just above.
            throw new UserAuthenticationException("Waffle : connection failed for user : " + user);
        }

    }

    @Override
    public void close() throws IOException {
        // SUBJECTS is static, so this clears the entries stored by every instance, and the
        // security manager's later lookups for those users find nothing.
        SUBJECTS.clear();
    }

}
