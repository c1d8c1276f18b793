/*
 * Wraps the repository's HTTP service with Unirest for three operations: download a document by
 * bucket and key, upload one or more streams with JSON metadata, and run a search query. Every
 * request goes to the next base URL from a per-instance rotation kept in nextUrl, so repeated and
 * retried calls spread over the configured instances. Download and upload retry non-success
 * responses after a fixed pause, and upload replays its streams from temporary copies. Every
 * failure reaches the caller as a RigClientException wrapping the cause.
 */
package com.mitara.rig.client;

import com.mitara.rig.client.multithread.DownloadRequest;
import com.mitara.rig.client.multithread.MultiThreadDownloadToDirectory;

import fd.com.mashape.unirest.http.HttpResponse;
import fd.com.mashape.unirest.http.Unirest;
import fd.com.mashape.unirest.request.body.MultipartBody;
import fd.org.apache.http.Consts;
import fd.org.apache.http.entity.ContentType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Utilitario para invocar al repositorio.
 * - Subir archivo(s) al repositorio con su respectiva metadata.
 * - Descargar archivo del repositorio por bucket y key
 */
public class RigClient5 {

  /**
   * Retries allowed after the first attempt: with the check retry++ >= MAX_RETRIES, a request is
   * sent at most four times before the error is thrown.
   */
  public static final int MAX_RETRIES = 3;
  /**
   * Milliseconds passed to Thread.sleep between attempts.
   */
  public static final int MAX_RETRIES_WAIT = 500;

  /**
   * Sent as the user-agent header on every request and logged at construction.
   */
  public static final String RIG_CLIENT = "RIG Client/0.5.0";

  private static final String URI_PATH_SEARCH = "v2/_search";
  private static final String URI_PATH_DOCUMENTS = "v2/documents";

  private static final Log log = LogFactory.getLog(RigClient5.class);

  /**
   * Content type of the generated control part, whose bytes are built with UTF-8.
   */
  private static final ContentType TEXT_PLAIN_UTF8 = ContentType.create("text/plain", Consts.UTF_8);

  /**
   * Base URLs without a trailing slash, already checked by verificaUrl; getURL picks from them in
   * turn.
   */
  private String[] url;

  public RigClient5() {
    // Reads a comma-separated list from the rig.url system property, or uses the built-in pair
    // when it is unset; each entry must still pass verificaUrl.
    this(System.getProperty("rig.url", "http://203.0.113.30,http://203.0.113.31").split(","));
  }

  /**
   * Invoca a cualquiera de las instancias de buschain.
   *
   * @param url: url de las instancias de rig - buscahin
   */
  public RigClient5(String... url) {
    // Validates and normalizes the array in place, so the caller's array also loses trailing
    // slashes.
    this.url = verificaUrl(url);

    if( log.isInfoEnabled() ) {
      log.info(String.format("Versión: %s", RIG_CLIENT));
    }
  }

  /**
   * @see RigClient#download(String, String, OutputStream)
   *
   * @param bucket
   * @param key
   * @param output
   */
  public int download(String bucket, String key, OutputStream output) {
    // Stays -1 only if the first request throws before a status is read.
    int responseCode = -1;
    try {
      int retry = 0;
      do {
        //GET /v2/documents/{bucket}?key=
        HttpResponse<InputStream> response = Unirest.get(String.format("%s/%s/{bucket}", getURL(), URI_PATH_DOCUMENTS))
                  .header("user-agent", RIG_CLIENT)
                .routeParam("bucket", bucket)
                .queryString("key", key).asBinary();

        responseCode = response.getStatus();
        // Accepts 200 to 206 as success and lets 404 in only to fail at once without retrying; any
        // other status, including below 200, falls through to the retry path.
        if( responseCode >= 200 && (responseCode <= 206 || responseCode == 404) ) {
            if( responseCode == 404 ) {
                // Thrown inside the try, so the catch below wraps it again and the caller sees it
                // as the cause.
                throw new RigClientException(String.format("No encontrado HTTP Code: %d, bucket: %s, key: %s", responseCode, bucket, key));
            }

            // Streams the whole body into the caller's output, which is left open for the caller
            // to close.
            IOUtils.copy(response.getRawBody(), output);
            return responseCode;
        }
        // Post-increment: the fourth failing response (retry already 3) throws; earlier ones log
        // and retry, each time against the next URL from getURL.
        if( retry++ >= MAX_RETRIES ) {
          // Buffers the error body so it can be included as text in the exception message.
          ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
          IOUtils.copy(response.getRawBody(), baOutput);

          throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s",
              responseCode, response.getStatusText(), response.getHeaders(), baOutput.toString()));
        }
        log.info(String.format("Reintento(%d), HTTP(%d - %s)", retry, responseCode, response.getStatusText()));
        // An interrupt only shortens the pause; the loop continues.
        try { Thread.sleep(MAX_RETRIES_WAIT); } catch (InterruptedException exc) { };
      } while(true);
    } catch( Throwable exc) {
      // Catches Throwable, so network errors, stream copy failures and the exceptions thrown above
      // all surface as one RigClientException type.
      throw new RigClientException(String.format("Descargando bucket: %s, key: %s", bucket, key), exc);
    }
  }

  /**
   * Realiza una descarga con distintos hilos hacia un directorio.
   *
   * @param client
   * @param bucket
   * @param downloadRequestList
   * @param outputDir
   * @return
   */
  public List<DownloadRequest> download(RigClient client, String bucket, List<DownloadRequest> downloadRequestList, String outputDir) {
      // The helper receives the passed client, not this instance, so the URLs configured here take
      // no part in this download.
      MultiThreadDownloadToDirectory clientMTFile = new MultiThreadDownloadToDirectory(client, bucket, downloadRequestList, outputDir);
      return clientMTFile.download();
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
      InputStream inputStream = null;
      try {
          // The file stream is opened here and closed in the finally, whether the delegated upload
          // succeeds or throws.
          inputStream = new FileInputStream(filename);
          return upload(repositorio, metadata, inputStream);
      } catch(Exception exc) {
          throw new RigClientException(String.format("Subiendo al repositorio %s", repositorio), exc);
      } finally {
          if( inputStream != null ) {
              try { inputStream.close(); } catch(IOException exc) {
                  log.warn("Cerrando InputStream", exc);
              }
              inputStream = null;
          }
      }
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
      // Wraps the array in a stream and goes through the single-stream path; a null array fails in
      // the ByteArrayInputStream constructor.
      return upload(repositorio, metadata, new ByteArrayInputStream(buf));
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
      // Builds one-element lists so a single upload uses the same multipart and retry logic as a
      // batch.
      List<InputStream> inputStreamList = new ArrayList<InputStream>();
      List<Map<String, Object>> metadataList = new ArrayList<Map<String, Object>>();
      inputStreamList.add(inputStream);
      metadataList.add(metadata);

      return upload(repositorio, metadataList, inputStreamList);
  }

  /**
   * @see RigClient#search(String indices, String types, String dsl)
   *
   * @param indices
   * @param types
   * @param dsl
   * @return
   */
  public String search(String indices, String types, String dsl) {
      // Each argument must contain a non-blank character; blank or null input is rejected before
      // any request is made.
      if( indices == null || indices.trim().length() == 0 ) {
          throw new IllegalArgumentException("indice(s) no debe estar nulo o vacio");
      } else if( types == null || types.trim().length() == 0 ) {
          throw new IllegalArgumentException("type(s) no debe estar nulo o vacio");
      } else if( dsl == null || dsl.trim().length() == 0 ) {
          throw new IllegalArgumentException("dsl no debe estar nulo o vacio");
      }
      try {
          //POST /v2/_search/{indices}/{types}
          HttpResponse<String> response = Unirest.post(String.format("%s/%s/{indices}/{types}", getURL(), URI_PATH_SEARCH))
                      .header("user-agent", RIG_CLIENT)
                      .routeParam("indices", indices)
                      .routeParam("types", types)
                      .field("dsl", dsl).asString();

          int responseCode = response.getStatus();
          // Any status outside 200 to 206 fails at once; search does not retry, and the catch
          // below wraps this exception again.
          if( responseCode < 200 || responseCode > 206 ) {
              throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s\nBuscando: indices(%s), types(%s), query(%s)",
                responseCode, response.getStatusText(), response.getHeaders(), response.getBody().toString(),
                indices, types, dsl));
          }
          return response.getBody().toString();
      } catch( Throwable exc) {
          throw new RigClientException(String.format("Buscando: indices(%s), types(%s), query(%s)", indices, types, dsl), exc);
      }
  }

  /**
   * @see RigClient#upload(String, List, List)
   *
   * @param repositorio
   * @param metadataList
   * @param inputStreamList
   * @return
   */
  protected String upload(String repositorio, List<Map<String, Object>> metadataList,
                          List<InputStream> inputStreamList) {
      // Metadata entry i describes stream i, so the sizes must match; the parts are paired by
      // index below.
      if( metadataList.size() != inputStreamList.size() ) {
          throw new RigClientException("El tamaño de las listas (metadata vs inputStream) deben ser iguales");
      }
      if( metadataList.size() == 0 ) {
          throw new RigClientException("Las listas no deben estar vacias");
      }
      InputStream inputStreamArchivoControl = null;
      List<File> tmpFilesList = null;
      List<FileOutputStream> filesOutputStreamList = null;
      List<InputStream> reuseInputStreamList = null;
      try {
          long start = 0;
          HttpResponse<String> response = null;
          tmpFilesList = new ArrayList<File>();
          filesOutputStreamList = new ArrayList<FileOutputStream>();
          reuseInputStreamList = new ArrayList<InputStream>();
          // Copia cada stream a un archivo temporal mientras se envia, para poder reintentar
          for(InputStream in : inputStreamList) {
              // Each stream gets its own temp file: TeeInputStream writes every byte the first
              // send reads into that file, so a retry can resend without reading the original
              // stream again.
              tmpFilesList.add(File.createTempFile("rc-", ".tmp"));
              filesOutputStreamList.add(new FileOutputStream(tmpFilesList.get(tmpFilesList.size()-1)));
              reuseInputStreamList.add(new TeeInputStream(in, filesOutputStreamList.get(filesOutputStreamList.size()-1)));
          }

          int retry = 0;
          while( true ) {
              // Everything from here is rebuilt on every attempt, since the control stream is
              // consumed by the send.
              String charset = "UTF-8";
              StringWriter controlWriter = new StringWriter();
              long end = 0;
              if( log.isInfoEnabled() ) {
                  // Start time is only taken when info logging is enabled, matching the only place
                  // the elapsed time is logged.
                  start = System.currentTimeMillis();
              }

              for(Map<String, Object> metadata : metadataList) {
                  // Control content is one JSON line per metadata map, in list order, e.g. two
                  // maps give two newline-terminated lines.
                  controlWriter.write(String.format("%s\n", new JSONObject(metadata).toString()));
              }
              // The same UTF-8 bytes are hashed for sha1ArchivoControl, so the digest matches the
              // part content exactly.
              inputStreamArchivoControl = new ByteArrayInputStream(controlWriter.toString().getBytes(charset));
              //POST /v2/documents
              MultipartBody body = Unirest.post(String.format("%s/%s/", getURL(), URI_PATH_DOCUMENTS))
                  .header("user-agent", RIG_CLIENT)
                  .header("accept", "application/json")
                  .field("repositorio", repositorio)
                  .field("sha1ArchivoControl", DigestUtils.sha1Hex(controlWriter.toString().getBytes(charset)))
                  .field("archivoControl", inputStreamArchivoControl,
                          TEXT_PLAIN_UTF8, "archivoControl.json");

              for(int i=0; i < reuseInputStreamList.size(); i++) {
                  // Every document part uses the field name document and takes its file name from
                  // metadata key n, URL-encoded; a missing n makes URLEncoder.encode throw and the
                  // upload fails without sending.
                  body.field("document",
                          reuseInputStreamList.get(i),
                          ContentType.APPLICATION_OCTET_STREAM,
                          URLEncoder.encode((String)metadataList.get(i).get("n"), "UTF-8"));
              }

              response = body.asString();

              int responseCode = response.getStatus();
              if( responseCode >= 200 && responseCode <= 206 ) {
                  if( log.isInfoEnabled() ) {
                      end = System.currentTimeMillis();
                      log.info(String.format("Tiempo del servicio RIG Upload %s seg", String.valueOf((end-start)/1000.0f)));
                  }

                  return response.getBody().toString();
              }
              // Same budget as download: at most four sends, after which the response status,
              // headers and body go into the exception.
              if( retry++ >= MAX_RETRIES ) {
                  throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s",
                      responseCode, response.getStatusText(), response.getHeaders(), response.getBody().toString()));
              }
              log.info(String.format("Reintento(%d), HTTP(%d - %s)", retry, responseCode, response.getStatusText()));
              // On the first retry the tee outputs are flushed and closed so the temp files hold
              // all the copied bytes; on later retries the FileInputStreams from the previous
              // attempt are closed instead.
              if( retry == 1 ) {
                  for(FileOutputStream out : filesOutputStreamList) {
                      out.flush();
                      IOUtils.closeQuietly(out);
                  }
              } else {
                  for(InputStream in : reuseInputStreamList) {
                    IOUtils.closeQuietly(in);
                  }
              }
              // Replaces the tee streams with fresh readers on the temp files, so every retry
              // resends from their start.
              reuseInputStreamList = new ArrayList<InputStream>();
              for(File f : tmpFilesList) {
                  reuseInputStreamList.add(new FileInputStream(f));
              }
              try { Thread.sleep(MAX_RETRIES_WAIT); } catch (InterruptedException exc) { };
          }
      } catch(Throwable exc) {
          // Any failure, including the list checks skipped here because they run before the try,
          // surfaces wrapped with the repository name.
          throw new RigClientException(String.format("Subiendo al repositorio '%s'", repositorio), exc);
      } finally {
          // Cleanup runs on success and failure alike: close the current input streams, flush and
          // close the file outputs, then delete the temp files.
          if( reuseInputStreamList != null ) {
            for(InputStream in : reuseInputStreamList) {
              IOUtils.closeQuietly(in);
            }
            reuseInputStreamList = null;
          }
          if( filesOutputStreamList != null ) {
              for(FileOutputStream out : filesOutputStreamList) {
                  try { out.flush(); } catch(IOException exc) {
                      log.warn("En flush del FileOutputStream", exc);
                  }
                  IOUtils.closeQuietly(out);
              }
              filesOutputStreamList = null;
          }
          if( tmpFilesList != null ) {
              for(File f : tmpFilesList) {
                  // A file that cannot be deleted now is marked for deletion when the JVM exits.
                  if( !f.delete() ) {
                    f.deleteOnExit();
                  }
              }
              tmpFilesList = null;
          }
          // Only the control stream from the last attempt is still referenced here.
          if( inputStreamArchivoControl != null ) {
            try { inputStreamArchivoControl.close(); } catch(IOException exc) {
              log.warn("Cerrando InputStreamArchivoControl", exc);
            }
            inputStreamArchivoControl = null;
          }
      }
  }

  /**
   * Recibe un arreglo de cadenas que indican las instancias
   * de rig - buscahin.
   *
   * @param url
   * @return
   */
  private String[] verificaUrl(String... url) {
      for(int i=0; i < url.length; i++) {
          if( !url[i].startsWith("http://") && !url[i].startsWith("https://")) {
              throw new IllegalArgumentException(String.format("URL %s inválido debe comenzar con http[s]://", url[i]));
          }
          url[i] = url[i].endsWith("/") ? url[i].substring(0, url[i].length()-1) : url[i];
      }
      return url;
  }

  /**
   * Rotation index shared by every request this instance makes; it is not reset between
   * operations.
   */
  private int nextUrl = 0;
  /**
   * Advances before reading, so with two URLs the calls return url[1], url[0], url[1] and so on;
   * with a single URL the index stays 0.
   */
  private String getURL() {
    nextUrl = nextUrl+1 < url.length ? nextUrl+1 : 0;
    return url[nextUrl];
  }
}
