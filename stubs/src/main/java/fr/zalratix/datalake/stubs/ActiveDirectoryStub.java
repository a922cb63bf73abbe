package fr.zalratix.datalake.stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * STAND-IN d'Active Directory, pour les essais sur cette machine (ce n'est pas un Active Directory).
 *
 * Annuaire LDAP en mémoire (UnboundID) sur 127.0.0.1, chargé depuis active-directory.ldif. Il accepte
 * les binds simples en user@domaine (userPrincipalName) et les refuse comme AD, avec le sous-code dans
 * le message : 525 utilisateur inconnu, 52e mot de passe faux, 533 compte désactivé
 * (userAccountControl & 2), 775 compte verrouillé (lockoutTime).
 */
public class ActiveDirectoryStub implements AutoCloseable {

    public static final int PORT = 10389;

    public static final String ROOT = "DC=entreprise,DC=example";

    private InMemoryDirectoryServer server;

    public ActiveDirectoryStub() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
        // Pas de schéma : les attributs d'AD (userPrincipalName, memberOf...) sont acceptés tels quels
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), PORT, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().contains("@")) {
                    request.setRequest(new SimpleBindRequest(checkBind(bind), bind.getPassword().getValue()));
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new LDIFReader(getClass().getResourceAsStream("/active-directory.ldif")));
        server.startListening();
    }

    /**
     * Contrôle le bind d'un userPrincipalName comme AD et rend le DN de l'utilisateur.
     */
    private String checkBind(SimpleBindRequest bind) throws LDAPException {
        SearchResultEntry entry = server.searchForEntry(ROOT, SearchScope.SUB,
                Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
        if (entry == null) {
            throw refused("525");
        }
        if (!entry.hasAttributeValue("userPassword", bind.getPassword().stringValue())) {
            throw refused("52e");
        }
        Integer control = entry.getAttributeValueAsInteger("userAccountControl");
        if (control != null && (control & 2) != 0) {
            throw refused("533");
        }
        if (entry.hasAttribute("lockoutTime")) {
            throw refused("775");
        }
        return entry.getDN();
    }

    private static LDAPException refused(String subCode) {
        return new LDAPException(ResultCode.INVALID_CREDENTIALS,
                "80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data " + subCode + ", v4563");
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        new ActiveDirectoryStub();
        System.out.println("Stand-in Active Directory : ldap://127.0.0.1:" + PORT);
    }
}
