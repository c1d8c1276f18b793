package com.mitara.rig.client;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilitario para invocar al repositorio.
 * - Subir archivo al repositorio con su respectiva metadata.
 * - Descargar archivo del repositorio por bucket y key
 */
public class RigClientOld {

    private static final Log log = LogFactory.getLog(RigClient.class);
    
    /**
     * Every public method delegates to this one instance, built in the constructor.
     */
    private RigClient4 client;

    /**
     * Invoca a cualquiera de las instancias de buscahin.
     */
    public RigClientOld() {
        client = new RigClient4();
    }

    /**
     * Invoca a cualquiera de las instancias de buscahin.
     * @param url: url de las instancias de rig - buscahin
     */
    public RigClientOld(String... url) {
        client = new RigClient4(url);
    }
    
    /**
     * @see RigClient#download(String, String, String)
     * 
     * @param bucket
     * @param key
     * @param filename
     */
    public void download(String bucket, String key, String filename) {
        OutputStream output = null;
        // Failures from opening the file or from the transfer are wrapped with bucket, key and
        // filename. A partly written file is left in place on failure.
        try {
            output = new FileOutputStream(filename);
            client.download(bucket, key, output);
        } catch(Exception exc) {
            throw new RigClientException(String.format("Descargando bucket: %s, key: %s en %s", bucket, key, filename), exc);
        } finally {
            // Flush and close run even after a failed download. Their errors are only logged, so
            // they never replace the original exception.
            if( output != null ) {
                try { output.flush(); } catch(IOException exc) {
                    log.warn("En flush del OutputStream", exc);
                }
                try { output.close(); } catch(IOException exc) {
                    log.warn("Cerrando OutputStream", exc);
                }
                output = null;
            }
        }
    }

    /**
     * @see RigClient#download(String, String, OutputStream)
     *  
     * @param bucket
     * @param key
     * @param output
     */
    public void download(String bucket, String key, OutputStream output) {
      // Unlike the filename overload, this method neither flushes nor closes output; that stays
      // with the caller.
      client.download(bucket, key, output);
    }
    
    /**
     * @see RigClient#upload(String, Map, byte[])
     * 
     * @param repositorio
     * @param metadata
     * @param buf
     * @return
     */
    public String upload(String repositorio, Map<String, Object> metadata, byte[] buf) {
        // The array is not copied, so it must not change during the upload. A null buf fails here
        // with NullPointerException.
        return upload(repositorio, metadata, new ByteArrayInputStream(buf));
    }
    
    /**
     * @see RigClient#upload(String, Map, String)
     * 
     * @param repositorio
     * @param metadata
     * @param filename
     * @return
     */
    public String upload(String repositorio, Map<String, Object> metadata, String filename) {
      return client.upload(repositorio, metadata, filename);
    }

    /**
     * @see RigClient#upload(String, Map, InputStream)
     * 
     * @param repositorio
     * @param metadata
     * @param inputStream
     * @return
     */
    public String upload(String repositorio, Map<String, Object> metadata, InputStream inputStream) {
      return client.upload(repositorio, metadata, inputStream);
    }

    /**
     * @see RigClient#upload(String, List, List)
     * 
     * @param repositorio
     * @param metadataList
     * @param inputStreamList
     * @return
     */
    public String upload(String repositorio, List<Map<String, Object>> metadataList, List<InputStream> inputStreamList) {
      return client.upload(repositorio, metadataList, inputStreamList);
    }

    public String search(String indices, String types, String dsl) {
      return client.search(indices, types, dsl);
    }
}
