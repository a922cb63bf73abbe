/*
 * Unchecked access-control failure that carries only a message and is raised for refused storage
 * paths.
 */
package fr.zalratix.datalake.drill.security.azure;

import java.security.AccessControlException;

public class PermissionException extends AccessControlException {
    public PermissionException(String message) {
        super(message);
    }
}
