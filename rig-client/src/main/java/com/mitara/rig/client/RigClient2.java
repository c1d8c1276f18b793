package com.mitara.rig.client;

import fd.com.mashape.unirest.http.HttpResponse;
import fd.com.mashape.unirest.http.Unirest;
import fd.com.mashape.unirest.http.options.Option;
import fd.com.mashape.unirest.http.options.Options;
import fd.com.mashape.unirest.http.utils.SyncIdleConnectionMonitorThread;
import fd.org.apache.http.client.config.RequestConfig;
import fd.org.apache.http.entity.ContentType;
import fd.org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import fd.org.apache.http.impl.client.HttpClientBuilder;
import fd.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 *
 * Permite subir y descargar desde un repositorio RIG.
 *
 * Se configura con un array de URL para generar un balanceo round robin cliente,
 * ideal para repositorios duplicados en distintos servidores.
 *
 */
public class RigClient2 {

	/**
	 * Number of times the shared HttpClient retries a request after an I/O error. It only applies
	 * once an upload with withRetry has installed that client.
	 */
	public static final int MAX_RETRIES = 5;

    // User Agent del Rig Client
    public static final String RIG_CLIENT = "RIG Client/0.2.0";

    // Parametros timeout para unirest solo para upload
    public static final int CONNECTION_TIMEOUT = 2500;
    /**
     * Timeouts are in milliseconds. 15000 is used both for socket reads and for waiting on a
     * pooled connection.
     */
    public static final int SOCKET_TIMEOUT = 15000;
    /**
     * Pool limits are 400 connections in total and at most 40 to any single host.
     */
    public static final int MAX_TOTAL = 400;
    public static final int MAX_PER_ROUTE = 40;

    // URI Path del servicio de documentos
    private static final String URI_PATH = "v2/documents";

    private static final Log log = LogFactory.getLog(RigClient2.class);

    // Array de URL
    private String[] url;

    // El pool de conexiones, el HttpClient con reintentos y su thread de limpieza se crean una sola vez
    private static final AtomicBoolean REINTENTOS_CONFIGURADOS = new AtomicBoolean(false);

    /**
     * Reads rig.url as a comma-separated list. Entries are not trimmed, so a space after a comma
     * makes that entry fail the http[s]:// check.
     */
    public RigClient2() {
        this(System.getProperty("rig.url", "http://203.0.113.30,http://203.0.113.31").split(","));
    }

    /**
     * The given array is kept and its entries are rewritten in place. An empty array passes this
     * check, but every request then fails when picking a URL.
     */
    public RigClient2(String... url) {
        this.url = this.verificaUrl(url);
    }

    /**
     * Descarga un documento del RIG
     *
     * @param bucket Nombre del bucket repositorio
     * @param key Identificador del documento
     * @param output - OutputStream Donde se grabara el InputStream
     */
    public void download(String bucket, String key, OutputStream output) {
    	try {
    		// Issue the request
    		HttpResponse<InputStream> response =  Unirest
				.get(String.format("%s/%s/{bucket}", this.getURL(), URI_PATH))
  				.header("user-agent", RIG_CLIENT)
				.routeParam("bucket", bucket)
				.queryString("key", key)
				.asBinary();

    		// Only statuses 200 to 206 count as success, and the body is copied only then.
    		if (response.getStatus() < 200 || response.getStatus() > 206)
    			throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)", response.getStatus(), response.getStatusText()));
    		IOUtils.copy(response.getRawBody(), output);
    	} catch (Throwable exc) {
    		// Every failure, including the status exception above, becomes the cause of this
    		// exception, which names the bucket and key.
    		throw new RigClientException(String.format("Descargando bucket: %s, key: %s", bucket, key), exc);
    	} 
    }

    /**
     * Carga un documento al RIG
     *
     * @param repositorio - Nombre del repositorio ejemplo: WS_EXPEDIENTE_WEB
     * @param metadata - Varibales requeridas en la metadata del documento
     * @param filename - Nombre completo del archivo incluyendo el path
     * 
     * @return String con la respuesta del servicio
     */
    public String upload(String repositorio, Map<String, Object> metadata, String filename) {
    	InputStream inputStream = null;
    	try {
    		// The stream overload leaves the document stream open, so this overload closes the
    		// file it opened.
    		inputStream = new FileInputStream(filename);
    		return this.upload(repositorio, metadata, inputStream);
    	} catch (Exception exc) {
    		throw new RigClientException(String.format("Subiendo al repositorio %s", repositorio), exc);
    	} finally {
    		if (inputStream != null) {
    			try {
                    inputStream.close();
                } catch (IOException exc) {
                    log.warn("Cerrando InputStream", exc);
                }    			
    			inputStream = null;
    		}
    	}
    }

    public String upload(String repositorio, Map<String, Object> metadata, byte[] buf) {
        return this.upload(repositorio, metadata, new ByteArrayInputStream(buf));
    }

    /**
     * Without retry the request uses whatever client Unirest already has.
     */
    public String upload(String repositorio, Map<String, Object> metadata, InputStream inputStream) {
        return upload(repositorio, metadata, inputStream, false);
    }
    
    /**
     * Carga un documento al RIG
     *
     * @param repositorio - Nombre del repositorio ejemplo: WS_EXPEDIENTE_WEB
     * @param metadata - Varibales requeridas en la metadata del documento
     * @param inputStream
     *            - Instancia de InputStream abierta donde esta el contenido
     *            del archivo
     * 
     * @param withRetry - Utiliza la función de reintentos
     *
     * @return String con la respuesta del servicio
     */
    public String upload(String repositorio, Map<String, Object> metadata, InputStream inputStream, boolean withRetry) {
        InputStream inputStreamArchivoControl = null;

        try {
            // Creo el objeto JSONObject con el archivoControl
            JSONObject json = new JSONObject(metadata);
            // The control file carries the metadata as one JSON object, and its SHA-1 is sent
            // alongside in sha1ArchivoControl.
            inputStreamArchivoControl = new ByteArrayInputStream(json.toString().getBytes("UTF-8"));

            long start = 0;
            HttpResponse<String> response = null;
            if (log.isInfoEnabled())
                start = System.currentTimeMillis();

            // compareAndSet lets only the first retry-enabled upload build the client, even under
            // concurrent calls. Unirest.setHttpClient is global, so from then on every Unirest
            // request uses this pool, these timeouts and this retry handler. That includes
            // downloads and uploads without retry.
            if (withRetry && REINTENTOS_CONFIGURADOS.compareAndSet(false, true)){
                // Configuración de unirest y timeouts
                RequestConfig clientConfig = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT)
                        .setSocketTimeout(SOCKET_TIMEOUT).setConnectionRequestTimeout(SOCKET_TIMEOUT).build();

                // Creación pool de conexiones
                PoolingHttpClientConnectionManager syncConnectionManager = new PoolingHttpClientConnectionManager();
                syncConnectionManager.setMaxTotal(MAX_TOTAL);
                syncConnectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);

                // Creación HttpClient de unirest
                HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                        .setDefaultRequestConfig(clientConfig)
                        .setConnectionManager(syncConnectionManager)
                        .setRetryHandler(new DefaultHttpRequestRetryHandler(MAX_RETRIES, false));

                // DefaultHttpRequestRetryHandler(5, false) retries up to 5 times on I/O errors,
                // but not a request that was already fully sent.
                Unirest.setHttpClient(clientBuilder.build());

                // Thread de limpieza de conexiones
                SyncIdleConnectionMonitorThread syncIdleConnectionMonitorThread = new SyncIdleConnectionMonitorThread(syncConnectionManager);

                Options.setOption(Option.SYNC_MONITOR, syncIdleConnectionMonitorThread);
                // The thread evicts idle and expired connections from this pool and is started
                // only once, together with the client.
                syncIdleConnectionMonitorThread.start();
            }

            // The document part takes its file name from metadata key "n". A value that is not a
            // String makes the cast fail, and the upload throws.
            response = Unirest
                    .post(String.format("%s/%s/", this.getURL(), URI_PATH))
                    .header("user-agent", RIG_CLIENT)
                    .header("accept", "application/json")
                    .field("repositorio", repositorio)
                    .field("sha1ArchivoControl", DigestUtils.sha1Hex(json.toString()))
                    .field("archivoControl", inputStreamArchivoControl, ContentType.TEXT_PLAIN, "archivoControl.json")
                    .field("document", inputStream, ContentType.APPLICATION_OCTET_STREAM,
                            (String) metadata.get("n")).asString();

            if (log.isInfoEnabled()) {
                long end = System.currentTimeMillis();
                log.info(String.format("Tiempo del servicio RIG Upload %s seg",
                        String.valueOf((end - start) / (float) 1000)));
            }

            // The body is returned whatever the HTTP status is, because upload makes no status
            // check.
            return response.getBody().toString();

        } catch (Throwable exc) {
            throw new RigClientException(String.format("Subiendo al repositorio '%s'", repositorio), exc);
        } finally {
            if (inputStreamArchivoControl != null) {
                try {
                    inputStreamArchivoControl.close();
                } catch (IOException exc) {
                    log.warn("Cerrando InputStream", exc);
                }
                inputStreamArchivoControl = null;
            }
        }
    }


    /**
     * Verificación de los URL de los server Rig
     */
    private String[] verificaUrl(String... url) {
    	for (int i = 0; i < url.length; i++) {
    		if (!(url[i].startsWith("http://") || url[i].startsWith("https://"))) {
				throw new IllegalArgumentException(String.format("URL %s inválido debe comenzar con http[s]://", url[i])); 
			}
			url[i] = url[i].endsWith("/") ? url[i].substring(0, url[i].length() -1) : url[i];		
    	}
    	return url;
    }
    
    private int nextUrl = 0;

    private String getURL() {
        // The index advances before it is read. With two URLs the calls return url[1], url[0],
        // url[1] and so on. With one URL the call always returns url[0].
        nextUrl = (nextUrl + 1 < this.url.length) ? nextUrl + 1 : 0;
        return this.url[nextUrl];
    }
    
}
