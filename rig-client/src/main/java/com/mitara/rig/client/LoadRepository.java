/*
 * Registers a repository definition with a server in one HTTP POST. main reads the command-line
 * values and madeRepository builds a JSON object from them. readAsString loads the two referenced
 * files, the JSON Schema and the index mapping, and their text goes into that object. The object
 * is sent as the request body to /data/api/repositorios on the given host, and the response body
 * is printed.
 */
package com.mitara.rig.client;

import fd.com.mashape.unirest.http.HttpResponse;
import fd.com.mashape.unirest.http.Unirest;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

public class LoadRepository {

  // Se registra un repositorio
  //
  // Argumentos:
  // 0 - Host y Puerto opcional
  // 1 - Nombre del repositorio
  // 2 - Expresion de Nombrado de bucket
  // 3 - Expresion de Nombrado de key
  // 4 - Filename JSON Schema
  // 5 - Expresion de Nombrado de indice en ES
  // 6 - Filename de Mapping de Indice en ES
  // 7 - Indica si se aceptan actualizaciones de documentos en Archiving (opcional)

  private static void uso() {
    System.out.println();
    System.out.format("Uso: %s host[:port] repKey sgBucketNamingExpression sgKeyNamingExpression jsonSchemaFilename esIndexNamingExpression esMappingFilename [updatableDocuments]", LoadRepository.class.getSimpleName()).println();
    System.out.format("\tDonde:").println();
    System.out.format("\t\t                     host: IP o nombre del servidor y/o puerto (opcional) donde se registrará el repositorio").println();
    System.out.format("\t\t                   repKey: Nombre del repositorio en Archiving").println();
    System.out.format("\t\t sgBucketNamingExpression: Expresión de Nombrado de Bucket").println();
    System.out.format("\t\t    sgKeyNamingExpression: Expresión de Nombrado Llave Única").println();
    System.out.format("\t\t       jsonSchemaFilename: Filename del archivo JSON Schema de Metadata").println();
    System.out.format("\t\t  esIndexNamingExpression: Expresión de Nombrado de Indice en ES").println();
    System.out.format("\t\t        esMappingFilename: Filename del archivo de Mapping de ES").println();
    System.out.format("\t\t       updatableDocuments: Documentos actualizables true de lo contrario false. (opcional) (default false)").println();
    System.out.println();
  }

  // @formatter:off
  private static JSONObject madeRepository(String repKey, String sgBucketNamingExpression, String sgKeyNamingExpression, String jsonSchemaFilename,
          String esIndexNamingExpression, String esMappingFilename, boolean updatableDocuments) {
    // The body's field names differ from the argument names, and the two file arguments are sent
    // as file content rather than as paths.
    JSONObject repo = new JSONObject();
    repo.put("key", repKey);
    repo.put("s3BucketNamingExpression", sgBucketNamingExpression);
    repo.put("s3KeyNamingExpression", sgKeyNamingExpression);
    repo.put("jsonSchema", readAsString(jsonSchemaFilename));
    repo.put("esIndexNamingExpression", esIndexNamingExpression);
    repo.put("esMappings", readAsString(esMappingFilename));
    repo.put("updatableDocuments", updatableDocuments);
    return repo;
  }
  // @formatter:on

  private static String readAsString(String filename) {
    // Reads the whole file in the platform default charset and joins lines with no separator, so a
    // three-line schema becomes one line; any read error becomes a RuntimeException naming the
    // file.
    BufferedReader in = null;
    StringBuilder sb = new StringBuilder();
    try {
      in = new BufferedReader(new FileReader(filename));
      String line;
      while ((line = in.readLine()) != null) {
        sb.append(line);
      }
      return sb.toString();
    } catch (Exception exc) {
      throw new RuntimeException(String.format("Leyendo archivo %s", filename), exc);
    } finally {
      // Close errors are ignored so they can't replace the returned text or the original
      // exception.
      if (in != null) {
        try {
          in.close();
        } catch (Exception exc) {
        }
        in = null;
      }
    }
  }

  public static void main(String[] args) {
    // Exits with status 1 when any of the seven required arguments is missing; the return after
    // System.exit is never reached.
    if (args.length < 7) {
      uso();
      System.exit(1);
      return;
    }

    String url = args[0];

    // Only an eighth argument is read: Boolean.valueOf is true only for "true" in any letter case,
    // so "yes" or "1" give false, and with nine or more arguments the result is false.
    boolean updatableDocuments = args.length == 8 ? Boolean.valueOf(args[7]) : false;

    JSONObject repository = madeRepository(args[1], args[2], args[3], args[4], args[5], args[6], updatableDocuments);

    // The host argument goes straight into a plain http URL, so a port given as host:port is used
    // as written.
    try {
      // @formatter:off
      HttpResponse<String> response = 
              Unirest.post(String.format("http://%s/data/api/repositorios", url))
              .header("user-agent", "RIG Client/0.2.0")
              .header("accept", "application/json")
              .header("content-type", "application/json")
              .body(repository.toString())
              .asString();
      // @formatter:on
      System.out.format("Regreso con:\n%s", response.getBody().toString()).println();
    } catch (Throwable exc) {
      // Any failure, connection errors included, is rethrown as an unchecked RuntimeException
      // naming the repository.
      throw new RuntimeException(String.format("Registrando repositorio %s", args[1]), exc);
    }
  }
}
