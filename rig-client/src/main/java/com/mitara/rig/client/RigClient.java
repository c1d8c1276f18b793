/*
 * Forwards every download, upload and search call to a single RigClient5 created in the
 * constructor. The only extra work is around the file-name download, which opens and closes its
 * own stream, and the byte-array upload, which wraps the array as a stream.
 */
package com.mitara.rig.client;

import com.mitara.rig.client.multithread.DownloadRequest;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RigClient {

    private final static Log log = LogFactory.getLog(RigClient.class);

    private RigClient5 client;

    public RigClient() {
        client = new RigClient5();
    }

    public RigClient(String... url) {
        client = new RigClient5(url);
    }

    /**
     * Opens the file, lets the delegate write into it and returns the delegate's int result. Any
     * exception, including a file that cannot be opened, becomes a RigClientException naming the
     * bucket, key and file.
     */
    public int download(String bucket, String key, String filename) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(filename);
            return client.download(bucket, key, output);
        } catch (Exception exc) {
            throw new RigClientException(String.format("Descargando bucket: %s, key: %s en %s", bucket, key, filename), exc);
        } finally {
            // Flush and close are tried separately, so a failed flush still closes the file. Their
            // IOExceptions are only logged and never replace the result or the wrapped exception.
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException exc) {
                    log.warn("En flush del OutputStream", exc);
                }
                try {
                    output.close();
                } catch (IOException exc) {
                    log.warn("Cerrando OutputStream", exc);
                }
                output = null;
            }
        }

    }

    /**
     * The caller keeps ownership of output: this overload neither flushes nor closes it, and it
     * does not wrap exceptions.
     */
    public int download(String bucket, String key, OutputStream output) {
        return client.download(bucket, key, output);
    }

    public List<DownloadRequest> download(String bucket, List<DownloadRequest> dReq, String outputDir) {
        // Passes this facade itself to the delegate together with the request list.
        return client.download(this, bucket, dReq, outputDir);
    }

    public String upload(String repositorio, Map<String, Object> metadata, byte[] buf) {
        // The whole array becomes the stream. It needs no closing, because closing a
        // ByteArrayInputStream has no effect.
        return upload(repositorio, metadata, new ByteArrayInputStream(buf));
    }

    public String upload(String repositorio, Map<String, Object> metadata, String filename) {
        return client.upload(repositorio, metadata, filename);
    }


    public String upload(String repositorio, Map<String, Object> metadata, InputStream inputStream) {
        return client.upload(repositorio, metadata, inputStream);
    }

    public String upload(String repositorio, List<Map<String, Object>> metadataList, List<InputStream> inputStreamList) {
        return client.upload(repositorio, metadataList, inputStreamList);
    }

    public String search(String indices, String types, String dsl) {
        return client.search(indices, types, dsl);
    }
}
