/*
 * Loads users, draws a 32-byte random signing key per instance, loads the PKCS12 key store beside
 * the JVM truststore, then serves every path through one handler until close.
 */
package fr.zalratix.datalake.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN d'Azure AD (service de connexion), pour les essais sur cette machine : ce n'est pas Azure AD.
 *
 * HTTPS sur 127.0.0.1 avec le certificat des stand-ins (stubs/run/keystore.p12, à côté du truststore de
 * la JVM). Répond à la recherche du domaine de l'utilisateur (GET /common/userrealm/...) et à l'octroi
 * par mot de passe (POST /TENANT/oauth2/token) : utilisateur et mot de passe sont vérifiés dans
 * azure-ad-users.properties, le jeton est un JWT dont la revendication roles porte les rôles de
 * l'utilisateur ; un mauvais mot de passe reçoit une erreur invalid_grant.
 */
public class AzureADStub implements AutoCloseable {

    public static final int PORT = 10443;

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Properties users = new Properties();

    private final byte[] secret = new byte[32];

    private final HttpsServer server;

    public AzureADStub() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/azure-ad-users.properties")) {
            users.load(in);
        }
        new SecureRandom().nextBytes(secret);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keystore.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Any GET on any path gets an empty JSON object, unlike Azure AD, whose user realm lookup
        // returns details of the account's domain.
        if ("GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, "{}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] account = users.getProperty(String.valueOf(form.get("username")), "").split(",", 2);
        if (account.length != 2 || !account[0].equals(form.get("password"))) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"AADSTS50126: Invalid username or password.\"}");
            return;
        }
        try {
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .subject(form.get("username"))
                    .audience(form.get("resource"))
                    .claim("upn", form.get("username"))
                    .claim("roles", Arrays.asList(account[1].split(",")))
                    .build();
            // Signed with HS256 and a random per-instance secret, unlike Azure AD, which signs
            // tokens with RS256 keys it publishes.
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
            jwt.sign(new MACSigner(secret));
            reply(exchange, 200, "{\"access_token\":\"" + jwt.serialize() + "\",\"token_type\":\"Bearer\"}");
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"server_error\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new AzureADStub();
        System.out.println("Stand-in Azure AD : https://127.0.0.1:" + PORT + "/");
    }
}
