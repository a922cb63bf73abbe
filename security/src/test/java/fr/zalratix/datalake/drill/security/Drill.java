/*
 * Starts an embedded Drillbit with a chosen authenticator and impersonation setting, and runs SQL
 * over JDBC as a given user, returning the first column of every row as a string. query connects
 * to the user port of a Drillbit that start has already run, on 127.0.0.1.
 */
package fr.zalratix.datalake.drill.security;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.drill.common.config.DrillConfig;
import org.apache.drill.exec.ExecConstants;
import org.apache.drill.exec.server.Drillbit;
import org.apache.drill.exec.server.RemoteServiceSet;

/**
 * Drillbit embarqué des tests, configuré comme start.sh par conf/drill-override.conf.
 */
public final class Drill {

    private Drill() {
    }

    public static Drillbit start(String authenticatorType, boolean impersonation, String... keyValues) throws Exception {
        Properties props = new Properties();
        props.setProperty(ExecConstants.USER_AUTHENTICATOR_IMPL, authenticatorType);
        props.setProperty(ExecConstants.IMPERSONATION_ENABLED, String.valueOf(impersonation));
        // keyValues is read in pairs, key then value; an odd count makes the last key throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The local service set keeps cluster coordination inside this JVM.
        Drillbit drillbit = new Drillbit(DrillConfig.create(props), RemoteServiceSet.getLocalServiceSet());
        drillbit.run();
        return drillbit;
    }

    /** Exécute la requête sous l'utilisateur et rend la première colonne de chaque ligne. */
    public static List<String> query(Drillbit drillbit, String user, String password, String sql) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        List<String> rows = new ArrayList<>();
        // The connection and result set are closed even when the query or a row read throws; the
        // SQLException then reaches the caller.
        try (Connection connection = DriverManager.getConnection("jdbc:drill:drillbit=127.0.0.1:" + drillbit.getUserPort(), props);
                ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }
}
