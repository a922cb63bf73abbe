/*
 * Uploads two CSV blobs into a datalake container, starts the Azure AD imitation and an embedded
 * Drillbit with impersonation on, then checks who can log in and what each user can read. The
 * storage test logs two users in through Drill before any read, and a user who never logged in is
 * answered with a null role. A refusal reaches read as the cause of a StorageException, and read
 * returns its message.
 */
package fr.zalratix.datalake.drill.security.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.exception.DrillbitStartupException;
import org.apache.drill.exec.server.Drillbit;
import org.apache.drill.exec.util.ImpersonationUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.typesafe.config.ConfigFactory;

import fr.zalratix.datalake.drill.security.Drill;
import fr.zalratix.datalake.stubs.AzureADStub;

/**
 * Connexion à Drill par le stand-in Azure AD, et requêtes au stockage Azure (Azurite) sous l'utilisateur de la requête.
 */
class AzureADAuthenticatorTest {

    private static final String VERSION = "SELECT version FROM sys.version";

    private static final String STATISTIQUES = "region,total\nnord,12\n";
    private static final String NOMINATIVES = "nom,region\nMartin,nord\n";

    private static CloudBlobContainer container;
    private static AzureADStub azureAD;
    private static Drillbit drillbit;

    @BeforeAll
    static void start() throws Exception {
        // The container is created when absent and uploadText overwrites both blobs, so each run
        // starts from the same contents.
        container = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=datalake;"
                + "AccountKey=ZGF0YWxha2Uta2V5LWZvci1henVyaXRlLW9uLXRoaXMtbWFjaGluZQ==")
                .createCloudBlobClient().getContainerReference("datalake");
        container.createIfNotExists();
        container.getBlockBlobReference("statistiques/comptes.csv").uploadText(STATISTIQUES);
        container.getBlockBlobReference("nominatives/personnes.csv").uploadText(NOMINATIVES);
        azureAD = new AzureADStub();
        drillbit = Drill.start("azureADAuthenticatorType", true);
    }

    @AfterAll
    static void stop() throws Exception {
        drillbit.close();
        azureAD.close();
    }

    @Test
    void eachAcceptedRoleLogsInAndOthersAreRefused() throws Exception {
        // Each login is the name followed by @ and the domain, with the password name-pw; each
        // must return the single version row.
        for (String user : List.of("drill", "nomi", "stat", "analyste")) {
            assertEquals(1, Drill.query(drillbit, user + "@entreprise.example", user + "-pw", VERSION).size());
        }
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "stat@entreprise.example", "wrong", VERSION));
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "invite@entreprise.example", "invite-pw", VERSION));
    }

    @Test
    void storageRequestsOfAQueryUserFollowItsRole() throws Exception {
        // Logs these two users in before any read below; the user inconnu never logs in and gets
        // the null-role message.
        Drill.query(drillbit, "stat@entreprise.example", "stat-pw", VERSION);
        Drill.query(drillbit, "nomi@entreprise.example", "nomi-pw", VERSION);

        assertEquals(STATISTIQUES, read("stat", "statistiques/comptes.csv"));
        // Not an exception to the caller: read returns the message of the StorageException's
        // cause, here the refusal naming the container and blob.
        assertEquals("Vous ne pouvez pas accéder à la ressource datalake/nominatives/personnes.csv", read("stat", "nominatives/personnes.csv"));
        assertEquals(NOMINATIVES, read("nomi", "nominatives/personnes.csv"));
        assertEquals("Le role null n'a pas de permission", read("inconnu", "statistiques/comptes.csv"));
        // Sans Subject : rôle drill
        assertEquals(NOMINATIVES, container.getBlockBlobReference("nominatives/personnes.csv").downloadText());
    }

    @Test
    void setupNeedsEachKey() {
        // Each entry removes one key from an otherwise complete config and expects its own
        // message; the order of Map.of is unspecified, but values is rebuilt each round, so the
        // cases don't affect each other.
        Map<String, String> messages = Map.of(
                "azure.client_id", "File azure.client_id does not exist",
                "azure.authority", "File azure.authority does not exist",
                "azure.resource", "File azure.resource does not exist",
                "azure.ad.domain", "Azure AD key azure.ad.domain does not exist");
        for (Map.Entry<String, String> missing : messages.entrySet()) {
            // A fresh mutable copy each round, because the map from Map.of is immutable and remove
            // would throw on it.
            Map<String, String> values = new HashMap<>(Map.of("azure.client_id", "drill", "azure.authority", "https://127.0.0.1/t/",
                    "azure.resource", "r", "azure.ad.domain", "entreprise.example"));
            values.remove(missing.getKey());
            DrillbitStartupException error = assertThrows(DrillbitStartupException.class,
                    () -> new AzureADAuthenticatorImpl().setup(new DrillConfig(ConfigFactory.parseMap(values))));
            assertEquals(missing.getValue(), error.getMessage());
        }
    }

    /**
     * Lit le blob sous l'utilisateur de la requête, comme le font les fragments de Drill ; rend le texte, ou le
     * message du refus du listener.
     */
    private static String read(String user, String blob) throws Exception {
        // doAs runs the download under a proxy UserGroupInformation for the name, so code on the
        // storage call path sees that user as current.
        return ImpersonationUtil.createProxyUgi(user).doAs((PrivilegedExceptionAction<String>) () -> {
            try {
                return container.getBlockBlobReference(blob).downloadText();
            } catch (StorageException e) {
                return e.getCause().getMessage();
            }
        });
    }
}
