/*
 * Opens one local directory and one embedded Drillbit for the whole class, with the ACL
 * authenticator type, impersonation off and the JVM login configuration pointed at the JAAS file.
 * Tests log in over JDBC, and call setup or authenticate on fresh authenticator instances to check
 * their messages. The directory is opened before the Drillbit and closed after it, so it is up for
 * the Drillbit's whole life.
 */
package fr.zalratix.datalake.drill.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;

import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.exception.DrillbitStartupException;
import org.apache.drill.exec.rpc.user.security.UserAuthenticationException;
import org.apache.drill.exec.server.Drillbit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.typesafe.config.ConfigFactory;

import fr.zalratix.datalake.stubs.ActiveDirectoryStub;

/**
 * Login JAAS par stubs/jaas.conf (LdapLoginModule du JDK contre le stand-in Active Directory), impersonation inactive.
 */
class ActiveDirectoryACLAuthenticatorTest {

    /**
     * Resolved against the working directory into an absolute, normalized path, because it is
     * handed on as a plain config value and read elsewhere.
     */
    private static final String JAAS = Paths.get("../stubs/jaas.conf").toAbsolutePath().normalize().toString();
    private static final String VERSION = "SELECT version FROM sys.version";

    private static ActiveDirectoryStub activeDirectory;
    private static Drillbit drillbit;

    @BeforeAll
    static void start() throws Exception {
        activeDirectory = new ActiveDirectoryStub();
        // Drill.start copies this extra key and value pair into the Drill properties, so the
        // authenticator finds the JAAS path in its DrillConfig.
        drillbit = Drill.start("activeDirectoryAuthenticatorType", false, "java.security.auth.login.config", JAAS);
    }

    @AfterAll
    static void stop() throws Exception {
        drillbit.close();
        activeDirectory.close();
    }

    @Test
    void aliceLogsInAndAWrongPasswordIsRefused() throws Exception {
        assertFalse(Drill.query(drillbit, "alice", "alice-pw", VERSION).isEmpty());
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "alice", "wrong", VERSION));
    }

    @Test
    void setupNeedsAnExistingJaasFileAndUseSubjectCredsOnly() {
        // The three cases show the order of checks in setup: the JAAS key must be set, then its
        // file must exist, and only then is javax.security.auth.useSubjectCredsOnly looked up.
        assertEquals("Path java.security.auth.login.config is undefined", setupError(Map.of()));
        assertEquals("File java.security.auth.login.config does not exist",
                setupError(Map.of("java.security.auth.login.config", JAAS + ".absent")));
        assertEquals("Path javax.security.auth.useSubjectCredsOnly is undefined",
                setupError(Map.of("java.security.auth.login.config", JAAS)));
    }

    @Test
    void aRefusedLoginNamesTheUser() {
        // Called on a new instance without setup; the refusal message must end with the user name
        // that was tried.
        UserAuthenticationException refused = assertThrows(UserAuthenticationException.class,
                () -> new ActiveDirectoryACLAuthenticatorImpl().authenticate("bob", "wrong"));
        assertTrue(refused.getMessage().endsWith("Waffle : connection failed for user : bob"), refused.getMessage());
    }

    /**
     * Builds a DrillConfig holding only the given keys and returns the message of the startup
     * exception; the test fails if setup does not throw.
     */
    private static String setupError(Map<String, Object> values) {
        return assertThrows(DrillbitStartupException.class,
                () -> new ActiveDirectoryACLAuthenticatorImpl().setup(new DrillConfig(ConfigFactory.parseMap(values)))).getMessage();
    }
}
