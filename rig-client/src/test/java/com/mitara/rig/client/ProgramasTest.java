/*
 * Runs the command-line programs through their main methods against the in-memory service that
 * ServicioRig starts, and checks the files or printed output they produce. PROGRAMAS is registered
 * once for the class, with the bucket taken from lote and the key from n. Each test writes
 * docN.txt files and a control file of JSON metadata lines into its own dir, runs a program and
 * reads its result file.
 */
package com.mitara.rig.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramasTest {

  private static final String REPO = "PROGRAMAS";

  @TempDir
  static Path repoDir;

  @TempDir
  Path dir;

  @BeforeAll
  static void registraRepositorio() throws IOException {
    // Tests reuse names like doc1.txt, so each uses its own lote to keep bucket and key pairs
    // distinct, since the server rejects a repeated pair when updatableDocuments is false.
    ServicioRig.registra(repoDir, REPO, "{lote}", "{n}", "idx-programas");
  }

  @Test
  void loadRepositoryRegistraYMuestraLaRespuesta() throws IOException {
    String salida = ServicioRig.registra(dir, "OTRO", "bucket-{anio}", "{folio}", "idx-{anio}");
    // Everything from the first '{' of the printed output is taken as the repository the server
    // echoed back.
    JSONObject repositorio = new JSONObject(salida.substring(salida.indexOf('{')));
    assertEquals("OTRO", repositorio.getString("key"));
    assertEquals("bucket-{anio}", repositorio.getString("s3BucketNamingExpression"));
    assertEquals("{\"type\":\"object\"}", repositorio.getString("jsonSchema"));
    assertEquals(false, repositorio.getBoolean("updatableDocuments"));
  }

  @Test
  void batchUploadYBatchDownloadDevuelvenLosMismosBytes() throws IOException {
    escribeDocumentos(dir, "control.json", "lote-uno", 1, 3, "");
    BatchUpload.main(new String[] {REPO, dir.toString(), "resultado.json", "control.json"});

    List<String> resultado = Files.readAllLines(dir.resolve("resultado.json"));
    // One result line per control line: three documents give three lines.
    assertEquals(3, resultado.size());
    assertEquals("lote-uno", new JSONObject(resultado.get(0)).getJSONArray("success").getJSONObject(0).getString("_s3_bucket"));

    Path destino = Files.createDirectory(dir.resolve("descarga"));
    // Downloading into a fresh subdirectory makes the compared files BatchDownload's output, not
    // the originals; it is given only that folder and the result file.
    Files.copy(dir.resolve("resultado.json"), destino.resolve("resultado.json"));
    BatchDownload.main(new String[] {destino.toString(), "resultado.json"});
    for (int i = 1; i <= 3; i++) {
      assertArrayEquals(Files.readAllBytes(dir.resolve("doc" + i + ".txt")), Files.readAllBytes(destino.resolve("doc" + i + ".txt")));
    }
  }

  @Test
  void batchMultiFileUploadEnviaHastaDiezDocumentosPorPeticion() throws IOException {
    // Eleven documents: ten fill the first request and the eleventh goes alone into a second,
    // hence two lines with 10 and 1 successes.
    escribeDocumentos(dir, "control.json", "lote-multi", 1, 11, "");
    BatchMultiFileUpload.main(new String[] {REPO, dir.toString(), "resultado.json", "control.json"});

    List<String> resultado = Files.readAllLines(dir.resolve("resultado.json"));
    assertEquals(2, resultado.size());
    assertEquals(10, new JSONObject(resultado.get(0)).getJSONArray("success").length());
    assertEquals(1, new JSONObject(resultado.get(1)).getJSONArray("success").length());
  }

  @Test
  void batchMultiThreadUploadProcesaCadaArchivoDeControlYSaltaLineasVacias() throws IOException {
    // The "\n" separator leaves a blank line after every control line; with documents 1 to 4 and 5
    // to 6, six must load.
    escribeDocumentos(dir, "control1.json", "lote-hilo-1", 1, 4, "\n");
    escribeDocumentos(dir, "control2.json", "lote-hilo-2", 5, 6, "\n");
    BatchMultiThreadUpload.main(new String[] {REPO, dir.toString(), "resultado.json", "control1.json", "control2.json"});

    int documentos = 0;
    // Success entries are summed rather than lines counted, because how documents are grouped into
    // requests is the program's choice; any error entry fails the test.
    for (String linea : Files.readAllLines(dir.resolve("resultado.json"))) {
      assertEquals(0, new JSONObject(linea).getJSONArray("errors").length());
      documentos += new JSONObject(linea).getJSONArray("success").length();
    }
    assertEquals(6, documentos);
  }

  @Test
  void losProgramasRevisanSusArgumentosYElBasePath() throws IOException {
    String noDirectorio = Files.writeString(dir.resolve("archivo.txt"), "x").toString();
    assertThrows(RigClientException.class, () -> BatchUpload.main(new String[] {REPO, noDirectorio, "r.json", "c.json"}));
    assertThrows(RigClientException.class, () -> BatchMultiFileUpload.main(new String[] {REPO, noDirectorio, "r.json", "c.json"}));
    assertThrows(RigClientException.class, () -> BatchMultiThreadUpload.main(new String[] {REPO, noDirectorio, "r.json", "c.json"}));
    assertThrows(RigClientException.class, () -> BatchDownload.main(new String[] {noDirectorio, "c.json"}));

    // With too few arguments the programs print usage instead of throwing; salida captures
    // System.out to check it.
    assertTrue(ServicioRig.salida(() -> BatchUpload.main(new String[] {REPO, dir.toString(), "r.json"})).contains("Uso: BatchUpload"));
    assertTrue(ServicioRig.salida(() -> BatchMultiFileUpload.main(new String[] {REPO})).contains("Uso: BatchMultiFileUpload"));
    assertTrue(ServicioRig.salida(() -> BatchMultiThreadUpload.main(new String[0])).contains("Uso: BatchMultiThreadUpload"));
    assertTrue(ServicioRig.salida(() -> BatchDownload.main(new String[] {dir.toString()})).contains("Uso: BatchDownload"));
  }

  /**
   * Escribe los documentos docN.txt y su archivo de control; separador va entre las líneas.
   */
  private static void escribeDocumentos(Path dir, String control, String lote, int desde, int hasta, String separador) throws IOException {
    StringBuilder lineas = new StringBuilder();
    // desde and hasta are both inclusive, so 1 to 11 writes eleven documents.
    for (int i = desde; i <= hasta; i++) {
      Files.writeString(dir.resolve("doc" + i + ".txt"), String.format("Documento %d del %s", i, lote));
      // folio is not read by the PROGRAMAS expressions; the '\n' comes before separador, so even
      // the last document is followed by it.
      lineas.append(new JSONObject().put("n", "doc" + i + ".txt").put("lote", lote).put("folio", i)).append('\n').append(separador);
    }
    Files.writeString(dir.resolve(control), lineas);
  }
}
