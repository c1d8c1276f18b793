/*
 * Uploads files described by newline-delimited JSON control files to a named repository in
 * batches, through RigClient.upload with a list of metadata maps and a list of input streams. main
 * checks the arguments and the base directory, opens the results file inside that directory, and
 * runs procesaArchivoControl for each control file in order; a failed file is logged and the next
 * one continues. Each line becomes a metadata map plus an open stream on the file named by "n".
 * Every DEFAULT_MAX_FILES_TO_SEND lines, and once more for any remainder at end of file, sendToRig
 * uploads the batch and registra appends the client's response as one line of the results file.
 */
package com.mitara.rig.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchMultiFileUpload {
  private static final Log log = LogFactory.getLog(BatchMultiFileUpload.class); 
  /**
   * Batch size: a control file of 23 lines is sent as uploads of 10, 10 and 3 files.
   */
  public static final int DEFAULT_MAX_FILES_TO_SEND = 10;

  private String repositorio;
  private RigClient rigClient;

  // Ejecucion
  // 0.- Nombre del repositorio
  // 1.- Ruta base para recuperacion de archivos a cargar
  // 2.- Archivo para registro de resultados de carga
  // 3,n.- Archivo de control (podria ser solo uno en esta aplicacion)
  // 
  // Cada linea del archivo ndjson es un objeto con el metadato "n" (archivo relativo a basePath)
  // y el resto de los metadatos del documento
  public static void main(String[] args) {
    // Four arguments is the minimum: repository, base path, results file and at least one control
    // file.
    if (args.length < 4) {
      uso();
      return;
    }
    
    BufferedWriter writer = null;
    // Control file names start at index 3, so five arguments give an array of two.
    String [] controlFilenames = new String[args.length - 3];
    BatchMultiFileUpload rcb = new BatchMultiFileUpload(new RigClient(), args[0]);
    File dir = new File(args[1]);
    if (!dir.isDirectory()) {
      throw new RigClientException(String.format("basePath '%s' debe ser un directorio", dir.getAbsolutePath()));
    }
    if (!dir.canWrite()) {
      throw new RigClientException(String.format("No se tienen permisos de escritura en '%s'", dir.getAbsolutePath()));
    }
    try {
      // The results file lives in the base directory and is truncated on each run, and this one
      // writer is shared by all control files.
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, args[2]))));
      System.arraycopy(args, 3, controlFilenames, 0, controlFilenames.length);
      for (String controlFilename : controlFilenames) {
        try {
          rcb.procesaArchivoControl(writer, dir, controlFilename);
        } catch (RigClientException exc) {
          log.error(String.format("Procesando archivo de control %s", controlFilename), exc);
        }
      }
    } catch (Exception exc) {
      throw new RigClientException(String.format("Creando archivo de resultados %s", args[1]), exc);
    } finally {
      // Closed quietly whether or not processing failed, after every control file has recorded its
      // responses.
      IOUtils.closeQuietly(writer);
    }
  }

  private BatchMultiFileUpload(RigClient rigClient, String repositorio) {
    this.rigClient = rigClient;
    this.repositorio = repositorio;
  }

  /**
   * Parses one control file and sends its entries in batches, writing one response line per batch
   * to writer. lineCount counts lines since the last send and returns to zero after each full
   * batch, so batch boundaries depend only on line position. Any exception ends the file: batches
   * already sent stay sent, and the streams opened for the pending batch are closed in the finally
   * block.
   */
  private void procesaArchivoControl(Writer writer, File dir, String controlFilename) throws RigClientException {
    FileInputStream fis = null;
    BufferedReader reader = null;
    // Declared outside the try so the finally block can close the streams of a batch that was
    // never sent.
    List<InputStream> inputStreamList = new ArrayList<>();
    try {
      fis = new FileInputStream(new File(dir, controlFilename));
      reader = new BufferedReader(new InputStreamReader(fis));
      
      int lineCount = 0;
      String line = null;
      List<Map<String, Object>> metadataList;
      JSONObject json = null;
      metadataList = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        try {
          lineCount++;
          json = new JSONObject(line);
          // The map keeps "n" itself, since jsonToMap copies every key whose value isn't an array.
          metadataList.add(jsonToMap(json));
          // Paths in "n" are relative to the base directory, and the file is opened now, so up to
          // ten files stay open until their batch is sent.
          inputStreamList.add(new FileInputStream(new File(dir, json.getString("n"))));
          if (lineCount == DEFAULT_MAX_FILES_TO_SEND) {
            // se envian el total de archivos en lote
            sendToRig(writer, metadataList, inputStreamList);
            // limpieza
            metadataList = new ArrayList<>();
            // Fresh lists replace the sent ones, so the finally block below only sees streams of
            // the batch still pending.
            inputStreamList = new ArrayList<>();
            lineCount = 0;
          }
        } catch (JSONException exc) {
          throw new RigClientException(String.format("Formato invalido en archivo de control %s (%s)", controlFilename, line), exc);
        } 
      }
      // Sends the lines left after the last full batch: with 23 lines the last 3 go here, and with
      // exactly 20 nothing is left.
      if (metadataList.size() > 0) {
        // se envian el total de archivos restantes
        sendToRig(writer, metadataList, inputStreamList);
      }
    } catch (Exception exc) {
      throw new RigClientException(String.format("Leyendo archivo de control %s", controlFilename), exc);
    } finally {
      for (InputStream input : inputStreamList) {
        IOUtils.closeQuietly(input);
      }
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(fis);
    }
  }

  private static void uso() {
    System.out.println();
    System.out.format("Uso: %s repositorio basePath resultFilename controlFilename [controlFilename, ...]", BatchMultiFileUpload.class.getSimpleName()).println();
    System.out.format("\tDonde:").println();
    System.out.format("\t\t repositorio: Nombre de repositorio en Archiving").println();
    System.out.format("\t\t basePath: Directorio raíz o Base").println();
    System.out.format("\t\t resultFilename: Filename del archivo de resultados").println();
    System.out.format("\t\t controlFilename: Filename del archivo de control").println();
    System.out.println();
  }

  /**
   * Logs the batch size, choosing singular or plural wording from the count, then uploads the
   * batch and records the client's string response. The finally block closes every stream in the
   * batch even if the upload throws, and the caller may close them again in its own finally block.
   */
  private void sendToRig(Writer writer, List<Map<String, Object>> metadataList, List<InputStream> inputStreamList) {
    try {
      if (log.isInfoEnabled()) {
        log.info(String.format("Se envia%s %d archivo%s", (inputStreamList.size() == 1 ? "" : "n"), inputStreamList.size(), (inputStreamList.size() == 1 ? "" : "s")));
      }
      registra(writer, rigClient.upload(repositorio, metadataList, inputStreamList));
    } finally {
      for (InputStream input : inputStreamList) {
        IOUtils.closeQuietly(input);
      }
    }
  }
  
  /**
   * Copies the object's top-level keys into a map, dropping any key whose value is a JSONArray;
   * nested JSONObject values and JSONObject.NULL are copied as they are. For
   * {"n":"a.pdf","tags":["x"],"id":7} the result is {n=a.pdf, id=7}.
   */
  private Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
    Iterator<String> keys = object.keys();
    Map<String, Object> retMap = new HashMap<>();
    Object value;
    String key;
    while (keys.hasNext()) {
      key = keys.next();
      value = object.get(key);
      if (value instanceof JSONArray) {
        // se ignoran las keys de tipo JSONArray
        continue;
      }
      retMap.put(key, value);
    }
    return retMap;
  }

  /**
   * Writes one response per line and flushes at once, so lines already recorded survive a later
   * failure; a write error becomes an unchecked RuntimeException.
   */
  private void registra(Writer writer, String line) {
    try {
      writer.write(String.format("%s\n", line));
      writer.flush();
    } catch (Exception exc) {
      throw new RuntimeException("Escribiendo en archivo de resultados", exc);
    }
  }
}
