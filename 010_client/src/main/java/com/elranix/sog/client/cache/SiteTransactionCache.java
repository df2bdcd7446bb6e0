/*
 * Adds an optional file cache in front of the pooled transaction lookup, storing one JSON file per
 * key serial number in the configured directory. findKeyTransactionsBySerial returns the file's
 * contents when the file is present and younger than the timeout. Otherwise it asks HttpPool and
 * rewrites the file with the fresh result. deleteTransactionCache removes a key's file so the next
 * lookup goes to the server. JSON reading and writing both use the session's mapper.
 */
package com.elranix.sog.client.cache;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.pool.HttpPool;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SiteTransactionCache {

    private final CacheConfig config;

    private final GlamSession glamSession;

    private final HttpPool httpPool;

    public SiteTransactionCache(final CacheConfig config, final GlamSession glamSession, final HttpPool httpPool) {
        this.config = config;
        this.glamSession = glamSession;
        this.httpPool = httpPool;
    }

    protected ObjectMapper getObjectMapper() {
        return glamSession.getMapper();
    }

    /**
     * Deletes any old file first, then writes the whole list as a single JSON string. A write
     * failure is only printed, so the caller of findKeyTransactionsBySerial still gets the server
     * data.
     */
    protected void cache(final File file, final List<SiteTransactionDetails> details) {
        file.delete();

        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            ObjectMapper objectMapper = getObjectMapper();
            fw.write(objectMapper.writeValueAsString(details));
            fw.close();
        } catch (IOException e) {
            System.out.println("Failed to create new cache " + file.getName());
        }
    }

    private File transactionCacheFile(final int keySerialNo) {
        // For example, directory /tmp and serial 42 give /tmp/42.json.
        final String cacheFilePath = String.format("%s/%d.json", config.getCacheDir(), keySerialNo);
        return new File(cacheFilePath);
    }

    public List<SiteTransactionDetails> findKeyTransactionsBySerial(int keySerialNo) throws TransactionException, IOException, FingerprintException {
        final File cacheFile = transactionCacheFile(keySerialNo);
        // This check consults isCacheEnabled, so nothing is read or written when caching is
        // disabled.
        if(config.isCacheEnabled() && cacheFile.exists() && !cacheFile.isDirectory() && System.currentTimeMillis() < cacheFile.lastModified() + config.getTimeout()) {
            // Only the first line is parsed. This matches the single JSON string that cache()
            // writes.
            final String cacheContent = Files.readAllLines(cacheFile.toPath()).get(0);
            final ObjectMapper objectMapper = getObjectMapper();
            try {
                final List<SiteTransactionDetails> cacheDetails = objectMapper.readValue(
                        cacheContent,
                        new TypeReference<List<SiteTransactionDetails>>() {}
                );
                System.out.println("Using cached schedules");
                return cacheDetails;
            } catch (final Exception ex) {
                System.out.println("Failed to parse site transaction cache, fallback to requesting");
                ex.printStackTrace();
            }
        }

        final List<SiteTransactionDetails> returned = httpPool.findKeyTransactionsBySerial(glamSession, keySerialNo);
        if(config.isCacheEnabled()) {
            cache(cacheFile, returned);
        }
        return returned;
    }

    public void deleteTransactionCache(final int keySerialNo){
        if(!config.isCacheEnabled()) {
            return;
        }
        final File cacheFile = transactionCacheFile(keySerialNo);
        try {
            // Missing files and directories are left alone, and any exception is swallowed, so
            // removal is best effort.
            if(cacheFile.exists() && !cacheFile.isDirectory()) {
                cacheFile.delete();
            }
        } catch (final Exception ex){}
    }
}
