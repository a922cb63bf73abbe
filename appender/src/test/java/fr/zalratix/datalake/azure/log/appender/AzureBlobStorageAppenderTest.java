/*
 * Drives the blob appender through real logback configuration. Each test builds a fresh
 * LoggerContext from an XML resource, with the account key, a per-instance container name and the
 * file-name pattern set as context properties, then logs through the root logger and stops the
 * context. Results are read back with the Azure storage client, and setup failures are checked in
 * the status list text rather than as exceptions.
 */
package fr.zalratix.datalake.azure.log.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;

/**
 * L'appender configuré par logback depuis un logback.xml, écrivant dans Azurite (stubs/azurite.sh).
 */
class AzureBlobStorageAppenderTest {

    private static final String ACCOUNT_KEY = "ZGF0YWxha2Uta2V5LWZvci1henVyaXRlLW9uLXRoaXMtbWFjaGluZQ==";

    /**
     * JUnit 5 makes one instance per test method by default, so each test gets its own container
     * and blobs() sees only that test's blobs.
     */
    private final String containerName = "logs-" + UUID.randomUUID();

    @Test
    void eventsAreAppendedInOrderToTheBlobOfThePatternAcrossRestarts() throws Exception {
        // Two contexts run in turn with the same daily pattern; the single expected blob shows
        // that the second appends, in write order, to the blob the first wrote rather than
        // replacing it.
        LoggerContext context = configure("/logback-azure.xml", ACCOUNT_KEY, "drill-%d{yyyy-MM-dd}.log");
        root(context).info("un");
        root(context).warn("deux");
        context.stop();
        context = configure("/logback-azure.xml", ACCOUNT_KEY, "drill-%d{yyyy-MM-dd}.log");
        root(context).info("trois");
        context.stop();

        assertEquals(List.of("drill-" + LocalDate.now() + ".log=INFO un\nWARN deux\nINFO trois\n"), blobs());
    }

    @Test
    void aNewNameFromThePatternStartsANewBlob() throws Exception {
        // With millisecond resolution the name changes between events; the 5 ms sleep puts the two
        // events in different milliseconds, so each lands in its own blob.
        LoggerContext context = configure("/logback-azure.xml", ACCOUNT_KEY, "drill-%d{HH-mm-ss-SSS}.log");
        root(context).info("avant");
        Thread.sleep(5);
        root(context).info("après");
        context.stop();

        List<String> blobs = blobs();
        assertEquals(2, blobs.size());
        // Blob listings come back in name order, and within one day the earlier HH-mm-ss-SSS name
        // sorts first, so index 0 holds the first event.
        assertTrue(blobs.get(0).endsWith("=INFO avant\n") && blobs.get(1).endsWith("=INFO après\n"), blobs.toString());
    }

    @Test
    void missingSettingsAreReported() throws Exception {
        LoggerContext noPattern = configure("/logback-azure.xml", ACCOUNT_KEY, "");
        assertFalse(root(noPattern).getAppender("AZURE").isStarted());
        assertTrue(statuses(noPattern).contains("FileNamePattern is undefined"), statuses(noPattern));

        LoggerContext noEncoder = configure("/logback-no-encoder.xml", ACCOUNT_KEY, "drill.log");
        assertFalse(root(noEncoder).getAppender("AZURE").isStarted());
        assertTrue(statuses(noEncoder).contains("No encoder set for the appender named [AZURE]."), statuses(noEncoder));

        // An empty key is checked after logging one event: the status text must then hold both the
        // missing-attribute message and the blob failure, and either may sit in a status or in its
        // cause chain.
        LoggerContext noKey = configure("/logback-azure.xml", "", "drill.log");
        root(noKey).info("perdu");
        String statuses = statuses(noKey);
        assertTrue(statuses.contains("Missing attribute [accountName] or [accountKey]") && statuses.contains("Unable to get append blob"), statuses);
    }

    /**
     * Properties are set before doConfigure so that references to them in the resource resolve
     * while it is parsed; a new context on each call keeps earlier appenders and statuses out of
     * the result.
     */
    private LoggerContext configure(String resource, String accountKey, String fileNamePattern) throws Exception {
        LoggerContext context = new LoggerContext();
        context.putProperty("accountKey", accountKey);
        context.putProperty("container", containerName);
        context.putProperty("fileNamePattern", fileNamePattern);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource(resource));
        return context;
    }

    private static Logger root(LoggerContext context) {
        return context.getLogger(Logger.ROOT_LOGGER_NAME);
    }

    /**
     * Puts each status message on its own line, followed by the messages of its whole cause chain,
     * so a test can match text thrown deep inside; a null message appends the word null.
     */
    private static String statuses(LoggerContext context) {
        StringBuilder text = new StringBuilder();
        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            text.append(status.getMessage()).append('\n');
            for (Throwable cause = status.getThrowable(); cause != null; cause = cause.getCause()) {
                text.append(cause.getMessage()).append('\n');
            }
        }
        return text.toString();
    }

    /** Les blobs du conteneur, par nom, chacun en « nom=contenu ». */
    private List<String> blobs() throws Exception {
        // The cast holds because these blob names contain no slash, so the listing yields no
        // virtual directories.
        CloudBlobContainer container = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=datalake;AccountKey=" + ACCOUNT_KEY)
                .createCloudBlobClient().getContainerReference(containerName);
        List<String> blobs = new ArrayList<>();
        for (ListBlobItem item : container.listBlobs()) {
            String name = ((CloudBlob) item).getName();
            blobs.add(name + "=" + container.getBlockBlobReference(name).downloadText());
        }
        return blobs;
    }
}
