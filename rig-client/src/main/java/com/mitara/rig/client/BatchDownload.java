/*
 * Downloads files listed in newline-delimited JSON control files into a base directory through
 * RigClient.download. main checks the arguments and the base directory, then passes each control
 * file in turn to procesaArchivoControl. If one file throws a RigClientException, the error is
 * logged and the next file is still processed. Each control line is a JSON object with a "success"
 * array. In each entry, "n" gives the target path under the base directory, and "_s3_bucket" and
 * "_s3_key" are passed to the client, which writes the content into a newly opened output stream.
 */
package com.mitara.rig.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchDownload {
  private static final Log log = LogFactory.getLog(BatchDownload.class); 

  private RigClient rigClient;

  // Ejecucion
  // 0.- Ruta base para descarga de archivos. El metadato n representa la ruta relativa del archivo a partir de basePath
  // 1,n.- Archivo de control (podria ser solo uno en esta aplicacion)
  // 
  // Cada linea del archivo ndjson es un objeto con un arreglo "success" cuyos elementos
  // contienen "n", "_s3_bucket" y "_s3_key"
  public static void main(String[] args) {
    // With fewer than two arguments there is no control file to read, so only the usage text is
    // printed.
    if (args.length < 2) {
      uso();
      return;
    }
    
    // Holds every argument after the base path: with two arguments its length is 1, with five it
    // is 4.
    String [] controlFilenames = new String[args.length - 1];
    BatchDownload rcb = new BatchDownload(new RigClient());
    File dir = new File(args[0]);
    // Both checks run before any control file is opened, so a bad base path ends the program with
    // an unchecked RigClientException rather than a per-file log entry.
    if (!dir.isDirectory()) {
      throw new RigClientException(String.format("basePath '%s' debe ser un directorio", dir.getAbsolutePath()));
    }
    if (!dir.canWrite()) {
      throw new RigClientException(String.format("No se tienen permisos de escritura en '%s'", dir.getAbsolutePath()));
    }
    try {
      System.arraycopy(args, 1, controlFilenames, 0, controlFilenames.length);
      // Control files run in argument order, and the inner catch keeps one failing file from
      // stopping the rest.
      for (String controlFilename : controlFilenames) {
        try {
          rcb.procesaArchivoControl(dir, controlFilename);
        } catch (RigClientException exc) {
          log.error(String.format("Procesando archivo de control %s", controlFilename), exc);
        }
      }
    } catch (Exception exc) {
      throw new RigClientException(String.format("Creando archivo de resultados %s", args[2]), exc);
    }
  }

  private BatchDownload(RigClient rigClient) {
    this.rigClient = rigClient;
  }

  /**
   * Reads one control file from dir line by line, and each line must be a complete JSON object
   * holding a "success" array. Any failure, including JSON errors already wrapped below, leaves
   * this method wrapped again in a RigClientException that names the control file. That stops the
   * file at the failing entry, and files downloaded before it stay on disk.
   */
  private void procesaArchivoControl(File dir, String controlFilename) throws RigClientException {
    FileInputStream fis = null;
    BufferedReader reader = null;
    try {
      fis = new FileInputStream(new File(dir, controlFilename));
      reader = new BufferedReader(new InputStreamReader(fis));
      String line = null;
      // Declared outside both loops, so it keeps its last value from one entry to the next.
      FileOutputStream output = null;
      JSONObject jsonAll = null;
      JSONArray jsonArray = null;
      while ((line = reader.readLine()) != null) {
        jsonAll = new JSONObject(line);
        jsonArray = jsonAll.getJSONArray("success");
        
        for (int index = 0; index < jsonArray.length(); index++) {
          try {
            JSONObject json = jsonArray.getJSONObject(index);
            // Despite its name this is the target file: "n" is resolved against dir, so
            // "a/b/c.pdf" becomes dir/a/b/c.pdf, and dir/a/b must exist or be created first.
            File targetDir = new File(dir, json.getString("n"));
            if (!targetDir.getParentFile().exists()) {
              if (!targetDir.getParentFile().mkdirs()) {
                // When the parent folders can't be created, the entry is skipped with a warning
                // and the loop goes on to the next entry.
                log.warn(String.format("No se logro crear directorios %s", targetDir.getParent()));
                continue;
              }
            }
            // Opening the stream creates or truncates the target file before the download begins.
            output = new FileOutputStream(new File(dir, json.getString("n")));
            rigClient.download(json.getString("_s3_bucket"), json.getString("_s3_key"), output);
          } catch (JSONException exc) {
            // A malformed entry or a missing key aborts the whole control file, and the message
            // carries the raw line.
            throw new RigClientException(String.format("Formato invalido en archivo de control %s (%s)", controlFilename, line), exc);
          } finally {
            // Runs for every entry, whether the download returned or threw, so the stream is
            // flushed and closed before the next entry.
            if (output != null) {
              output.flush();
            } 
            IOUtils.closeQuietly(output);
          }
        }
      }
    } catch (Exception exc) {
      throw new RigClientException(String.format("Leyendo archivo de control %s", controlFilename), exc);
    } finally {
      // The reader is closed before the underlying stream, and closeQuietly swallows close errors
      // so cleanup can't replace the original exception.
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(fis);
    }
  }

  private static void uso() {
    System.out.println();
    System.out.format("Uso: %s basePath controlFilename [controlFilename, ...]", BatchDownload.class.getSimpleName()).println();
    System.out.format("\tDonde:").println();
    System.out.format("\t\t basePath: Directorio raíz o Base").println();
    System.out.format("\t\t controlFilename: Filename del archivo de control").println();
    System.out.println();
  }
}
