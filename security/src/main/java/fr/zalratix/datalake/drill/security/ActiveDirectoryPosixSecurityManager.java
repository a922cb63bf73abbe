package fr.zalratix.datalake.drill.security;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.drill.exec.util.ImpersonationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Surcharge du security manager par défaut afin d'intercepter les appels FilePermission
 * et ainsi faire une validation personnalisée se basant sur l'impersonnation des utisateurs
 * et les groupes de l'utilisateur authentifié afin de valider les droits en lecture du fichier
 *
 * 1. Droit pour l'ensemble des utilisateurs de lire le fichier
 * 2. Pour l'utilisateur si l'un de ces groupes correspondent au nom du groupe du fichier
 */
public class ActiveDirectoryPosixSecurityManager extends SecurityManager {

    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryPosixSecurityManager.class);

    /**
     * Évite la récursion lorsque la vérification déclenche elle-même des contrôles de permission
     */
    private static final ThreadLocal<Boolean> REENTRANT_CHECK = new ThreadLocal<>();

    /**
     * @see SecurityManager#checkPermission(Permission)
     */
    @Override
    public void checkPermission(Permission perm) {
        // Vérifier uniquement les permissions d'accès au fichier
        if (!(perm instanceof FilePermission)) {
            return;
        }

        if (Boolean.TRUE.equals(REENTRANT_CHECK.get())) {
            return;
        }

        REENTRANT_CHECK.set(Boolean.TRUE);

        // Récupérer le contexte de l'utilisateur connecté pour Drill
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null) {
            REENTRANT_CHECK.set(Boolean.FALSE);
            return;
        }

        try {
            // Récupération du nom de fichier
            FilePermission filePermission = (FilePermission)perm;
            File file = new File(filePermission.getName());

            // Les fichiers situés directement sous / ne sont pas contrôlés
            if (file.exists() && !"/".equals(file.getParent())) {
                Path path = file.toPath();
                checkFilePermission(path, subject, filePermission);
            }
        } finally {
            REENTRANT_CHECK.set(Boolean.FALSE);
        }
    }

    /**
     * Pour l'utilisateur contexte et le fichier, on récupère les groupes
     * de l'utilisateur authentifié
     * Vérification du droit OTHER du fichier
     * Vérification du droit GROUP du fichier, si l'un des groupes de l'utilisateur
     * porte le nom du groupe du fichier
     * @param path
     * @param subject
     * @param filePermission
     */
    private void checkFilePermission(Path path, Subject subject, FilePermission filePermission) {
        boolean read = false;

        // Récupération du nom de l'utilisateur
        String username = getUserName(subject);
        logger.debug("Utilisateur : " + username);

        // Bypass si c'est l'utilisateur processus
        if (ImpersonationUtil.getProcessUserName().equals(username)) {
            return;
        }

        // Groupes de l'utilisateur
        User adUser = ActiveDirectoryPosixAuthenticatorImpl.USERS.get(username);
        List<String> userGroups = new ArrayList<>();
        for (String group : adUser.getGroups()) {
            userGroups.add(group);
        }

        // La vérification en lecture se fait sur le fichier
        read = checkUserFileGroup(path, userGroups);

        // Message d'erreur utilisateur
        if (!read) {
            throw new AccessControlException("access denied " + filePermission, filePermission);
        }
    }

    /**
     * Récupère le nom de l'utilisateur
     * @param subject Utilisateur connecté à Drill
     * @return le nom de l'utilisateur
     */
    private String getUserName(Subject subject) {
        String username = null;
        Iterator<Principal> iterator = subject.getPrincipals().iterator();

        // identification de l'utilisateur
        if (iterator.hasNext()) {
            Principal principal = iterator.next();
            username = principal.getName();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Impersonation for user : {}", username);
        }

        return username;
    }

    /**
     * Recherche dans les droits d'un fichier si la lecture pour GROUP et OTHER et possible pour l'utilisateur
     * @param path Path du fichier
     * @param userGroups Groupes auxquelles apartient l'utilisateur
     * @return vrai si l'utilisateur à le droit de lecture sur le fichier
     */
    private boolean checkUserFileGroup(Path path, List<String> userGroups) {
        boolean read = false;
        String fileGroup = "";
        try {
            PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            PosixFileAttributes attributes = view.readAttributes();
            Set<PosixFilePermission> posixs = attributes.permissions();
            if (posixs.contains(PosixFilePermission.OTHERS_READ)) {
                logger.debug("Fichier droit AUTRE en lecture");
                return true;
            }
            if (posixs.contains(PosixFilePermission.GROUP_READ)) {
                fileGroup = attributes.group().getName();
                logger.debug("Fichier droit GROUP " + fileGroup + " en lecture");
                for (String userGroup : userGroups) {
                    if (userGroup.equals(fileGroup)) {
                        logger.debug("Utilisateur droit GROUP " + fileGroup + " en lecture");
                        read = true;
                        break;
                    }
                }
            }
        } catch(IOException e) {
            logger.error("Erreur lors de l'obtention des posixs pour le fichier : {}", path, e);
        }

        return read;
    }
}
