package fr.zalratix.datalake.drill.security;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDirectoryACLSecurityManager extends SecurityManager {
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryACLSecurityManager.class);

    private static final ThreadLocal<Boolean> REENTRANT_CHECK = new ThreadLocal<>();

    @Override
    public void checkPermission(Permission perm) {
        if (!(perm instanceof FilePermission)) {
            return;
        }

        if (Boolean.TRUE.equals(REENTRANT_CHECK.get())) {
            return;
        }
        REENTRANT_CHECK.set(Boolean.TRUE);
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null) {
            // no Subject bound, skipping
            REENTRANT_CHECK.set(Boolean.FALSE);
            return;
        }
        try {
            FilePermission filePermission = (FilePermission) perm;
            // si c'est un fichier : on vérifie les acls
            File file = new File(filePermission.getName());
            if (file.exists()) {
                Path path = file.toPath();
                checkFilePermission(path, subject, filePermission);
            }

        } finally {
            REENTRANT_CHECK.set(Boolean.FALSE);
        }

    }

    private void checkFilePermission(Path path, Subject subject, FilePermission filePermission) {
        boolean read = false;
        // On récupére le nom de l'utilisateur.
        String name = getUserName(subject);
        final Subject adSubject = ActiveDirectoryACLAuthenticatorImpl.SUBJECTS.get(name);
        final List<String> userSids = new ArrayList<>();
        for (Principal p : adSubject.getPrincipals()) {
            userSids.add(p.getName());
        }
        // Vérification avec les principals du sujet parmi les SIDs du fichier, dans l'ordre de l'acl : une entrée de
        // refus portant sur un droit demandé refuse, les entrées d'autorisation s'ajoutent jusqu'à couvrir la demande.
        Set<AclEntryPermission> requested = requestedPermissions(filePermission);
        Set<AclEntryPermission> allowed = EnumSet.noneOf(AclEntryPermission.class);
        for (AclEntry entry : getFileAcls(path)) {
            if (userSids.contains(sidString(entry.principal()))) {
                if (entry.type() == AclEntryType.DENY && !Collections.disjoint(entry.permissions(), requested)) {
                    break;
                }
                if (entry.type() == AclEntryType.ALLOW) {
                    allowed.addAll(entry.permissions());
                }
                if (allowed.containsAll(requested)) {
                    // droits demandés accordés, on peut continuer
                    read = true;
                    break;
                }
            }
        }
        if (!read) {
            // KO on déclenche une AccessControlException.
            throw new AccessControlException("access denied " + filePermission, filePermission);
        }
    }

    private String getUserName(Subject subject) {
        String name = null;
        Iterator<Principal> iter = subject.getPrincipals().iterator();
        if (iter.hasNext()) {
            Principal userPrincipal = iter.next();
            name = userPrincipal.getName();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Impersonation for user : {}", name);
        }
        return name;
    }

    private List<AclEntry> getFileAcls(Path path) {
        List<AclEntry> fileAcls = new ArrayList<>();
        AclFileAttributeView attr = Files.getFileAttributeView(path, AclFileAttributeView.class);
        try {
            fileAcls.addAll(attr.getAcl());
        } catch (IOException e) {
            logger.error("Erreur lors de l'obtention des acls pour le fichier : {}", path, e);
        }

        return fileAcls;
    }

    /**
     * Droits d'acl demandés par les actions de la permission (read, readlink, write, execute, delete).
     */
    private static Set<AclEntryPermission> requestedPermissions(FilePermission filePermission) {
        Set<AclEntryPermission> requested = EnumSet.noneOf(AclEntryPermission.class);
        for (String action : filePermission.getActions().split(",")) {
            switch (action) {
            case "write":
                requested.add(AclEntryPermission.WRITE_DATA);
                break;
            case "execute":
                requested.add(AclEntryPermission.EXECUTE);
                break;
            case "delete":
                requested.add(AclEntryPermission.DELETE);
                break;
            default:
                requested.add(AclEntryPermission.READ_DATA);
            }
        }
        return requested;
    }

    /**
     * Détermine et appel la méthode sidString (non exposée) afin de récupérer l'identifiant SID de l'entrée de la liste d'acl.
     *
     * @param principal
     *            principal
     * @return Identifiant du SID
     */
    private static String sidString(Principal principal) {
        String sid = null;

        // obtenir la méthode qui permet de récupérer le sid
        Method sidString = null;
        // cherche la méthode dans les classes mères
        List<Method> methodes = ReflectionUtils.getDeclaredMethodsIncludingInherited(principal.getClass());
        for (Method method : methodes) {
            if ("sidString".equals(method.getName())) {
                sidString = method;
                break;
            }
        }
        if (sidString != null) {
            try {
                // rend la méthode accessible
                sidString.setAccessible(true);
                // appelle la méthode
                sid = (String) sidString.invoke(principal);
            } catch (Exception e) {
                logger.error("Impossible d'obtenir les sids pour le principal : {} ", principal.getName(), e);
            }
        }

        return sid;
    }
}
