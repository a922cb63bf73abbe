/*
 * Sends log events to an Azure Storage append blob: each event is encoded into an in-memory
 * buffer, drained as text and appended to a blob whose name comes from a file name pattern applied
 * to the current time. `start` must run first. It builds the pattern, binds the encoder to the
 * shared buffer and connects to the container. Then `append` encodes each event and fetches the
 * current blob through `getAppendBlob`, which caches the blob reference and swaps it when the
 * generated name changes.
 */
package fr.zalratix.datalake.azure.log.appender;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.rolling.helper.FileNamePattern;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudAppendBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AzureBlobStorageAppender extends AppenderBase<ILoggingEvent> {

    protected PatternLayoutEncoder encoder;

    // Azure params
    protected String containerName;
    protected String accountName;
    protected String accountKey;

    // internal params
    protected FileNamePattern pattern;
    protected String fileNamePatternStr;
    protected CloudBlobContainer container;
    protected CloudAppendBlob currentAppendBlob;
    /**
     * The encoder is bound to this stream in `start`, so `append` reads each encoded event back
     * from here before clearing it.
     */
    protected ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    @Override
    public void start() {
        // A blank pattern throws instead of reporting through `addError`, so startup fails with an
        // exception.
        if(StringUtils.isBlank(fileNamePatternStr)) {
            throw new IllegalArgumentException("FileNamePattern is undefined");
        }
        this.pattern = new FileNamePattern(fileNamePatternStr, super.context);
        if (encoder == null) {
            addError("No encoder set for the appender named [" + name + "].");
            // Returning before `super.start` leaves the appender not started, so Logback does not
            // route events to `append`.
            return;
        }
        try {
            encoder.init(byteArrayOutputStream);
        } catch (IOException e) {
            addError("Unable to initialize Encoder.", e);
        }
        // Connection failures are only reported and `start` still completes. The container then
        // stays null and each event ends with an "Unable to get append blob" error.
        initCloudAccount();
        super.start();
    }

    private void initCloudAccount() {
        String storageConnectionString = getStorageConnectionString();
        if (StringUtils.isBlank(storageConnectionString)) {
            addError("Missing attribute [accountName] or [accountKey] for storageConnectionString.");
            return;
        }

        CloudStorageAccount account;
        CloudBlobClient serviceClient;
        try {
            account = CloudStorageAccount.parse(storageConnectionString);

            // Create a blob service client
            serviceClient = account.createCloudBlobClient();

            // Finally, get a reference to the container.
            // If the container does not exist, create it.
            container = serviceClient.getContainerReference(this.containerName);
            container.createIfNotExists();

        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            addError("Unable to initialize Cloud Container.", e);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {

        try {
            encoder.doEncode(event);
        } catch (IOException e) {
            addError("Unable to encode log", e);
            return;
        }

        String logToWrite = null;
        synchronized (this) {
            // Reading and resetting under one lock clears the buffer, so the next drain holds only
            // text encoded after this point.
            logToWrite = byteArrayOutputStream.toString();
            byteArrayOutputStream.reset();
        }

        CloudAppendBlob blob = getAppendBlob();
        if (blob == null) {
            addError("Unable to get append blob");
        } else {
            try {
                blob.appendText(logToWrite);
            } catch (StorageException | IOException e) {
                addError("Unable to append in blob", e);
            }
        }
    }

    private synchronized CloudAppendBlob getAppendBlob() {

        // The container is null when the credentials were missing or the connection setup threw.
        if (container == null) { // No cloud account.
            return null;
        }

        // The name is recomputed on every call. When the pattern's converted text changes with the
        // time, the following check moves appends to a new blob.
        String blobName = pattern.convert(new Date());

        // Get the new file if we are rolling over or first-time initialization.
        try {
            // The cached reference is reused while the name is unchanged, and is replaced on the
            // first call or whenever the name differs.
            if ((currentAppendBlob == null) || (!StringUtils.equals(blobName, currentAppendBlob.getName()))) {
                currentAppendBlob = container.getAppendBlobReference(blobName);
            }
        } catch (URISyntaxException | StorageException e) {
            addError("Unable to get append blob reference", e);
            return null;
        }

        try {
            // Checking existence first keeps the earlier content of an existing blob, since
            // `createOrReplace` would overwrite it. If creation fails, the reference is still
            // returned and the later `appendText` reports its own error.
            if (!currentAppendBlob.exists()) {
                currentAppendBlob.createOrReplace();
            }
        } catch (StorageException e) {
            addError("Unable to create append blob", e);
        }

        return currentAppendBlob;
    }

    public String getStorageConnectionString() {
        // Both values must be non-blank, otherwise null is returned and `initCloudAccount` reports
        // it. For example, an account of "acc" with a key of "k" yields
        // "DefaultEndpointsProtocol=https;AccountName=acc;AccountKey=k".
        if (StringUtils.isNotBlank(accountName) && StringUtils.isNotBlank(accountKey)) {
            StringBuilder storageConnectionString = new StringBuilder();
            storageConnectionString.append("DefaultEndpointsProtocol=https;")
                    .append("AccountName=").append(accountName).append(";")
                    .append("AccountKey=").append(accountKey);
            return storageConnectionString.toString();
        }
        return null;
    }

    public PatternLayoutEncoder getEncoder() {
        return encoder;
    }

    public void setEncoder(final PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * The raw pattern only takes effect when `start` builds the `FileNamePattern`, so changing it
     * afterwards has no effect on blob names.
     */
    public void setFileNamePattern(String fnp) {
        this.fileNamePatternStr = fnp;
    }

    public String getFileNamePattern() {
        return this.fileNamePatternStr;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }
}
