/*
 * Runs the POSIX-group authenticator against a local directory through an embedded Drillbit with
 * impersonation on. Tests cover JDBC logins, file reads whose outcome depends on each file's
 * owning group and mode, and direct calls to setup and authenticate on fresh instances. Groups
 * mapped at login are kept in the authenticator's static USERS map, which the last test reads
 * back. Reading /proc/net ties the tests to Linux, and the file test needs a group named users on
 * the machine.
 */
package fr.zalratix.datalake.drill.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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

class ActiveDirectoryPosixAuthenticatorTest {

    private static final String VERSION = "SELECT version FROM sys.version";

    private static ActiveDirectoryStub activeDirectory;
    private static Drillbit drillbit;

    @BeforeAll
    static void start() throws Exception {
        activeDirectory = new ActiveDirectoryStub();
        // With impersonation on, Drill runs queries as the logged-in user, so file permissions are
        // checked against that user.
        drillbit = Drill.start("activeDirectoryPosixAuthenticatorType", true);
    }

    @AfterAll
    static void stop() throws Exception {
        drillbit.close();
        activeDirectory.close();
    }

    @Test
    void aliceLogsInAndQueries() throws Exception {
        assertFalse(Drill.query(drillbit, "alice", "alice-pw", VERSION).isEmpty());
    }

    @Test
    void wrongOrEmptyPasswordAndNonMembersAreRefused() {
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "alice", "wrong", VERSION));
        // An empty password is refused like a wrong one; the third account uses the same name-pw
        // password form and must still fail.
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "alice", "", VERSION));
        assertThrows(SQLException.class, () -> Drill.query(drillbit, "carol", "carol-pw", VERSION));
    }

    @Test
    void fileReadFollowsPosixGroupOrOthers() throws Exception {
        // Made absolute because the path is embedded in the SQL and read by the Drillbit.
        Path dir = Files.createDirectories(Paths.get("target", "posix").toAbsolutePath());
        // Same content and group; the two files differ only in the others bits: rw-r----- lets
        // only owner and group read, rw-r--r-- lets anyone read.
        Path usersFile = csv(dir.resolve("users.csv"), "users", "rw-r-----");
        Path openFile = csv(dir.resolve("open.csv"), "users", "rw-r--r--");

        // Drill reads a headerless CSV into one columns array, so the first column of the single
        // row is the JSON text of that array.
        assertEquals(List.of("[\"1\",\"users\"]"), Drill.query(drillbit, "alice", "alice-pw", select(usersFile)));
        // bob est dans datalake_superusers : « superusers » n'est pas le groupe « users » du fichier
        SQLException refused = assertThrows(SQLException.class, () -> Drill.query(drillbit, "bob", "bob-pw", select(usersFile)));
        assertTrue(refused.getMessage().contains("access denied"), refused.getMessage());
        // The same user reads the world-readable file and gets its one row.
        assertEquals(1, Drill.query(drillbit, "bob", "bob-pw", select(openFile)).size());
    }

    @Test
    void setupNeedsDomainAndUrl() {
        // Each case supplies only one of the two keys, and the message names the path that is
        // missing.
        DrillbitStartupException noDomain = assertThrows(DrillbitStartupException.class,
                () -> new ActiveDirectoryPosixAuthenticatorImpl().setup(config(Map.of("ldap.url", "ldap://127.0.0.1:10389"))));
        assertEquals("Path ldap.domain is undefined", noDomain.getMessage());
        DrillbitStartupException noUrl = assertThrows(DrillbitStartupException.class,
                () -> new ActiveDirectoryPosixAuthenticatorImpl().setup(config(Map.of("ldap.domain", "entreprise.example"))));
        assertEquals("Path ldap.url is undefined", noUrl.getMessage());
    }

    @Test
    void lockedAccountIsRefusedAndGroupsAreMappedByPrefix() throws Exception {
        ActiveDirectoryPosixAuthenticatorImpl authenticator = new ActiveDirectoryPosixAuthenticatorImpl();
        // This config holds only these keys, so impersonation is given explicitly; ldap.group is
        // the prefix taken off directory group names, e.g. a group datalake_users would become
        // users.
        authenticator.setup(config(Map.of("ldap.domain", "entreprise.example", "ldap.url", "ldap://127.0.0.1:10389",
                "ldap.group", "datalake_", "drill.exec.impersonation.enabled", false)));

        UserAuthenticationException locked = assertThrows(UserAuthenticationException.class,
                () -> authenticator.authenticate("dave", "dave-pw"));
        // endsWith allows any prefix ahead of the locked-account text.
        assertTrue(locked.getMessage().endsWith("Le compte de l'utilisateur est vérouillé"), locked.getMessage());

        authenticator.authenticate("alice", "alice-pw");
        assertEquals(List.of("users"), ActiveDirectoryPosixAuthenticatorImpl.USERS.get("alice").getGroups());
        // La connexion à l'annuaire est fermée à la fin de la connexion de l'utilisateur
        assertEquals(0, openDirectoryConnections());
    }

    /** Connexions TCP ouvertes (ESTABLISHED) de cette machine vers l'annuaire, lues dans /proc/net. */
    private static long openDirectoryConnections() throws IOException {
        // /proc/net/tcp prints ports as four uppercase hex digits after a colon, so port 10389
        // becomes :2895.
        String port = String.format(":%04X", ActiveDirectoryStub.PORT);
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("/proc/net/tcp")));
        lines.addAll(Files.readAllLines(Paths.get("/proc/net/tcp6")));
        // Field 2 is the remote address:port and field 3 the state, where 01 means ESTABLISHED;
        // the header line has text in those fields and never matches.
        return lines.stream().map(line -> line.trim().split("\\s+"))
                .filter(fields -> fields[2].endsWith(port) && "01".equals(fields[3])).count();
    }

    private static DrillConfig config(Map<String, Object> values) {
        return new DrillConfig(ConfigFactory.parseMap(values));
    }

    /**
     * The group must exist on this system or the lookup throws; the mode is the nine-character rwx
     * form.
     */
    private static Path csv(Path file, String group, String mode) throws Exception {
        Files.writeString(file, "1,users\n");
        GroupPrincipal principal = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName(group);
        Files.setAttribute(file, "posix:group", principal);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(mode));
        return file;
    }

    private static String select(Path file) {
        // Backquotes let the absolute path, slashes included, serve as a table name in the dfs
        // storage plugin.
        return "SELECT columns FROM dfs.`" + file + "`";
    }
}
