/*
 * Authenticates Drill users against Azure AD with a user name and password, and records which
 * allowed role each one holds. setup reads four required config keys and stops startup if any is
 * missing. It can also replace the JVM-wide default HTTPS socket factory, and it registers an
 * AzureStorageListener with the configured domain on the global storage request handler.
 * authenticate gets an access token on the shared two-thread executor, reads the token's roles
 * claim, and stores the user with the first allowed role in the static USERS map.
 * AzureStorageListener looks users up in that map to allow or refuse storage paths. close shuts
 * down the executor.
 */
package fr.zalratix.datalake.drill.security.azure;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.azure.storage.OperationContext;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.exception.DrillbitStartupException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticationException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticator;
import org.apache.drill.exec.rpc.user.security.UserAuthenticatorTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation de l'authentificateur Azure AD
 */
@UserAuthenticatorTemplate(type = "azureADAuthenticatorType")
public class AzureADAuthenticatorImpl implements UserAuthenticator {
    /** Logger pour la gestion des log */
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureADAuthenticatorImpl.class);

    /** Configuration de l'identifiant du client AD**/
    private static final String CLIENT_ID = "azure.client_id";
    /** Configuration de l'URL d'authentification AD**/
    private static final String AUTHORITY = "azure.authority";
    /** RESOURCE pour le serveur AD **/
    private static final String RESOURCE = "azure.resource";
    /** Nom de domaine du serveur actif directory **/
    private static final String AD_DOMAIN = "azure.ad.domain";
    /** Configuration pour réinitialiser le contexte TLS avec le truststore par défaut **/
    private static final String DISABLE_TRUSTSTORE = "azure.truststore.disable";

    /** Mapping des utilisateurs authentifiés**/
    protected static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();

    /** Roles autorisés **/
    private static final List<String> ROLES = Arrays.asList("drill", "nominatives", "statistiques");
    /**
     * AzureStorageListener also uses this as the role when no Subject is present, and as a key of
     * its permission table.
     */
    public static final String ROLE_DRILL = "drill";

    /** Variables d'instance **/
    public String clientId;
    public String authority;
    public String resource;
    public String adDomain;
    public boolean disableTruststore;

    /**
     * Every token request made in getAccessToken shares this executor, and close shuts it down.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(2);



    /**
     * (non-Javadoc)
     *
     * @see org.apache.drill.exec.rpc.user.security.UserAuthenticator#setup(org.apache.drill.common.config.DrillConfig)
     */
    @Override
    public void setup(DrillConfig drillConfig) throws DrillbitStartupException {

        // Each required key is checked with hasPath first, so a missing key stops the Drillbit
        // with a DrillbitStartupException instead of a config lookup error.
        if (drillConfig.hasPath(CLIENT_ID)) {
            this.clientId = drillConfig.getString(AzureADAuthenticatorImpl.CLIENT_ID);
        } else {
            throw new DrillbitStartupException("File " + AzureADAuthenticatorImpl.CLIENT_ID + " does not exist");
        }

        if (drillConfig.hasPath(AUTHORITY)) {
            this.authority = drillConfig.getString(AzureADAuthenticatorImpl.AUTHORITY);
        } else {
            throw new DrillbitStartupException("File " + AzureADAuthenticatorImpl.AUTHORITY + " does not exist");
        }

        if (drillConfig.hasPath(RESOURCE)) {
            this.resource = drillConfig.getString(AzureADAuthenticatorImpl.RESOURCE);
        } else {
            throw new DrillbitStartupException("File " + AzureADAuthenticatorImpl.RESOURCE + " does not exist");
        }

        if (drillConfig.hasPath(AD_DOMAIN)) {
            this.adDomain = drillConfig.getString(AzureADAuthenticatorImpl.AD_DOMAIN);
        } else {
            throw new DrillbitStartupException("Azure AD key "  + AzureADAuthenticatorImpl.AD_DOMAIN + " does not exist");
        }

        // getBoolean is only reached when the key exists, because && short-circuits.
        if (drillConfig.hasPath(DISABLE_TRUSTSTORE) && drillConfig.getBoolean(DISABLE_TRUSTSTORE)) {
            try {
                final SSLContext sc = SSLContext.getInstance("TLS");
                // Passing null key and trust managers makes the context fall back to the JVM's
                // default ones.
                sc.init(null, null, new java.security.SecureRandom());

                // This replaces the default factory for every HttpsURLConnection in the JVM, not
                // only this class's connections. If it fails, the error is logged and setup
                // continues.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                LOGGER.error("Erreur lors de l'initialisation du contexte TLS", e);
            }
        }

        // Ajout du listener permettant de gérer les droits
        OperationContext.getGlobalSendingRequestEventHandler().addListener(new AzureStorageListener(this.adDomain));
    }

    /**
     * (non-Javadoc)
     *
     * @see org.apache.drill.exec.rpc.user.security.UserAuthenticator#authenticate(java.lang.String, java.lang.String)
     */
    @Override
    public void authenticate(String user, String password) throws UserAuthenticationException {
        // getAccessToken throws on any failure, so role extraction only runs on a non-blank token.
        String token = getAccessToken(user, password);
        String role = extractRole(token);
        // A null role from extractRole also fails here; that happens with no roles claim, no
        // allowed entry, or a token that cannot be parsed. For example, roles
        // ["admin","nominatives"] yields "nominatives" and passes.
        if (!ROLES.contains(role)) {
            throw new UserAuthenticationException("Aucun role n'est affecté à l'utilisateur " + user);
        }
        // This overwrites any earlier role for the same name. The key is the user name exactly as
        // given here, while AzureStorageListener looks names up in their "@" plus domain form.
        USERS.put(user, role);
    }

    /**
     * Extraction du role Drill à partir du token
     * @param token Token d'authentification de l'utilisateur
     * @return le premier role Drill du token ou null
     */
    private String extractRole(String token) {
        String role = null;

        try {
            // A ParseException is logged and leaves role null, which authenticate turns into a
            // refusal.
            SignedJWT jwt = SignedJWT.parse(token);
            if (jwt != null && jwt.getPayload() != null) {
                JSONObject json = jwt.getPayload().toJSONObject();
                if (json.containsKey("roles")) {
                    JSONArray roles = (JSONArray) json.get("roles");
                    // Claim order decides the result: the first entry found in ROLES wins and any
                    // later ones are ignored.
                    for (Object candidate : roles) {
                        if (ROLES.contains(candidate)) {
                            role = (String) candidate;
                            break;
                        }
                    }
                }
            }
        } catch (ParseException e) {
            LOGGER.error("Impossible d'analyser le token", e);
        }

        return role;
    }

    /**
     * Demande un token pour la connection de l'utilisateur
     *
     * @param user
     *            L'identifiant de l'utilisateur
     * @param password
     *            Le mot de passe de l'utilisateur
     * @return le token d'accès de l'utilisateur
     * @throws UserAuthenticationException
     *             Si le token ne peut pas être obtenu
     */
    private String getAccessToken(String user, String password) throws UserAuthenticationException {
        AuthenticationContext context = null;
        AuthenticationResult result = null;
        try {
            // A new context is built on each call, and the false argument turns off authority
            // validation in the library.
            context = new AuthenticationContext(this.authority, false, executor);
            Future<AuthenticationResult> future = context.acquireToken(resource, clientId, user, password, null);
            // This waits at most 10 seconds. A timeout, interruption or remote failure is logged
            // and leaves result null.
            result = future.get(10, TimeUnit.SECONDS);
        } catch (MalformedURLException | InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("Erreur lors l'obtention du token pour l'utilisateur {}", user, e);
        }

        // A null result and a blank token both give the same generic exception, so the real cause
        // appears only in the log.
        if (result != null && !StringUtils.isBlank(result.getAccessToken())) {
            return result.getAccessToken();
        } else {
            throw new UserAuthenticationException("Connection impossible");
        }
    }

    /**
     * Libère les ressources
     * @throws IOException si erreur d'entrée/sorti
     */
    @Override
    public void close() throws IOException {
        // shutdown lets running token requests finish but accepts no new ones.
        executor.shutdown(); // arrêt du pool de threads
    }
}
