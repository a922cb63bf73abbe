package fr.zalratix.datalake.drill.security.azure;

import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageEvent;

import java.net.HttpURLConnection;
import java.security.AccessController;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener Azure permettant de filtrer les accès utilisateur en fonction de ces droits
 *
 */
public class AzureStorageListener extends StorageEvent<SendingRequestEvent> {
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageListener.class);

    /** Pattern de découpage **/
    private static final String SPLIT = Pattern.quote("/");

    /** Mapping des permissions au niveau des rôles **/
    private static final Map<String, List<String>> PERMISSIONS;
    static {
        Map<String, List<String>> map = new HashMap<>();
        map.put("statistiques", Arrays.asList("tmp", "statistiques"));
        map.put("nominatives", Arrays.asList("tmp", "statistiques", "nominatives"));
        map.put(AzureADAuthenticatorImpl.ROLE_DRILL, Arrays.asList("tmp", "statistiques", "nominatives"));

        PERMISSIONS = Collections.unmodifiableMap(map);
    }

    /** Mis à jour grace au constructeur **/
    private String adDomain;

    /**
     * Constructeur de la classe
     * @param adDomain Nom de domaine du serveur
     */
    public AzureStorageListener(String adDomain) {
        this.adDomain = adDomain;
    }

    /**
     * (non-Javadoc)
     * Réalise les contrôles d'accès en fonction de l'url et du role utilisateur
     *
     * @see com.microsoft.azure.storage.StorageEvent#eventOccurred(com.microsoft.azure.storage.BaseEvent)
     */
    @Override
    public void eventOccurred(SendingRequestEvent event) {
        String role = getRole();

        // Découpage de l'url du chemin
        String[] paths = getPaths(event);

        // Vérification sur le directory de premier niveau
        if (paths.length > 1) {
            String root = paths[1];

            if (!PERMISSIONS.containsKey(role)) {
                throw new PermissionException("Le role " + role + " n'a pas de permission");
            }

            List<String> roots = PERMISSIONS.get(role);
            if (!roots.contains(root)) {
                String description = "Vous ne pouvez pas accéder à la ressource " + String.join("/", paths);
                throw new PermissionException(description);
            }
        }
    }

    private String getRole() {
        // Role par défaut sans utilisateur connecté
        String role = AzureADAuthenticatorImpl.ROLE_DRILL;
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null) {
            String user = getUser(subject);
            if (!user.endsWith(this.adDomain)) {
                user = user + "@" + this.adDomain;
            }
            // user doit être au full nom
            role = AzureADAuthenticatorImpl.USERS.get(user);
        }
        return role;
    }

    /**
     * Découpage de l'url en liste de fichier
     * path : directory de premier niveau de manière paresseuse
     * path : fichier s'il existe
     */
    private String[] getPaths(SendingRequestEvent event) {
        HttpURLConnection urlConnection = (HttpURLConnection)event.getConnectionObject();
        String path = urlConnection.getURL().getPath();
        // path commence en théorie par /
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.split(SPLIT);
    }

    /**
     * Récupère le nom de l'utilisateur
     * @param subject Utilisateur connecté à Drill
     * @return le nom de l'utilisateur
     */
    private String getUser(Subject subject) {
        String username = null;
        Iterator<Principal> iterator = subject.getPrincipals().iterator();

        // identification de l'utilisateur
        if (iterator.hasNext()) {
            Principal principal = iterator.next();
            username = principal.getName();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Impersonation for user : {}", username);
        }

        return username;
    }

}
