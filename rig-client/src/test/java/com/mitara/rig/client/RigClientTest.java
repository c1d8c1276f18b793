/*
 * Exercises the current RigClient and MultiThreadDownloadClient against the in-memory service that
 * ServicioRig starts. It covers uploads from bytes, a file path, a stream and paired lists;
 * downloads to a path, a stream and a directory; search; and rejected arguments. LIBRERIA is
 * registered once with a fixed bucket, the key taken from clave and the index from tipo. All
 * documents therefore share one bucket, and each test uses clave values no other test uses, since
 * a repeated key is rejected.
 */
package com.mitara.rig.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mitara.rig.client.multithread.DownloadRequest;
import com.mitara.rig.client.multithread.MultiThreadDownloadClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RigClientTest {

  private static final String REPO = "LIBRERIA";
  private static final String BUCKET = "bucket-libreria";

  @TempDir
  static Path repoDir;

  @TempDir
  Path dir;

  private final RigClient client = new RigClient(ServicioRig.URL);

  @BeforeAll
  static void registraRepositorio() throws IOException {
    // The key is whatever clave holds, even a path, and idx-{tipo} lets the search test keep its
    // document apart by tipo.
    ServicioRig.registra(repoDir, REPO, BUCKET, "{clave}", "idx-{tipo}");
  }

  @Test
  void uploadDesdeBytesArchivoStreamYListas() throws IOException {
    Path archivo = Files.writeString(dir.resolve("archivo.txt"), "desde archivo");
    // _s3_key equals the clave given, since the key expression is {clave} alone.
    assertEquals("up-bytes", exito(client.upload(REPO, metadata("up-bytes"), "bytes".getBytes()), 0).getString("_s3_key"));
    assertEquals("up-archivo", exito(client.upload(REPO, metadata("up-archivo"), archivo.toString()), 0).getString("_s3_key"));
    assertEquals("up-stream", exito(client.upload(REPO, metadata("up-stream"), stream("stream")), 0).getString("_s3_key"));
    // La metadata llega en UTF-8 aunque la plataforma de las pruebas sea ISO-8859-1
    assertEquals("up-año", exito(client.upload(REPO, metadata("up-año"), "bytes".getBytes()), 0).getString("_s3_key"));

    // Metadata maps and streams are paired by position, so success entry 1 belongs to up-lista-2.
    String respuesta = client.upload(REPO, Arrays.asList(metadata("up-lista-1"), metadata("up-lista-2")),
        Arrays.asList(stream("uno"), stream("dos")));
    assertEquals("up-lista-2", exito(respuesta, 1).getString("_s3_key"));
    assertEquals(BUCKET, exito(respuesta, 1).getString("_s3_bucket"));
  }

  @Test
  void downloadAArchivoYAOutputStream() throws IOException {
    client.upload(REPO, metadata("down"), "contenido descargado".getBytes());

    Path destino = dir.resolve("descarga.txt");
    // 200 is the HTTP status the server sends with a found document.
    assertEquals(200, client.download(BUCKET, "down", destino.toString()));
    assertEquals("contenido descargado", Files.readString(destino));

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    assertEquals(200, client.download(BUCKET, "down", output));
    assertEquals("contenido descargado", output.toString());
  }

  @Test
  void downloadEnParaleloADirectorio() throws IOException {
    // The key ../fuera is stored as given; the server does not interpret it.
    client.upload(REPO, Arrays.asList(metadata("par-1"), metadata("par-2"), metadata("../fuera")),
        Arrays.asList(stream("uno"), stream("dos"), stream("fuera")));
    Path salida = Files.createDirectory(dir.resolve("salida"));

    List<DownloadRequest> pedidos = new ArrayList<>();
    for (String key : new String[] {"par-1", "par-2", "no-existe", "../fuera"}) {
      pedidos.add(new DownloadRequest(key));
    }
    List<DownloadRequest> resultado = client.download(BUCKET, pedidos, salida.toString());

    // Statuses are compared in request order: the two uploaded keys give 200, the never-uploaded
    // one 404, and ../fuera is expected as 404 too.
    int[] estados = resultado.stream().mapToInt(DownloadRequest::getStatus).toArray();
    assertArrayEquals(new int[] {200, 200, 404, 404}, estados);
    assertEquals("dos", Files.readString(salida.resolve("par-2")));
    // Resolved from salida, ../fuera would be dir/fuera, so its absence shows nothing was written
    // outside salida.
    assertFalse(Files.exists(dir.resolve("fuera")));
  }

  @Test
  @SuppressWarnings("deprecation")
  void multiThreadDownloadClientGuardaCadaDocumentoBajoSuKey() throws IOException {
    // An absolute path as key, so saving each document under its key writes dir/mt.txt.
    String key = dir.resolve("mt.txt").toString();
    // No se puede guardar: su directorio padre es un archivo
    String noGuardable = Files.writeString(dir.resolve("archivo"), "x").resolve("mt.txt").toString();
    // Both keys are uploaded, so the unsavable request can fail only when saving, not at the
    // server.
    client.upload(REPO, metadata(key), "multi hilo".getBytes());
    client.upload(REPO, metadata(noGuardable), "no se guarda".getBytes());

    // The unsavable request comes first, so its failure must not stop the one after it.
    List<DownloadRequest> pedidos = new ArrayList<>(List.of(new DownloadRequest(noGuardable), new DownloadRequest(key)));
    List<DownloadRequest> resultado = new MultiThreadDownloadClient(pedidos, BUCKET, ServicioRig.URL).download();

    // -1, not an HTTP code, is what the unsavable request is expected to report.
    assertEquals(-1, resultado.get(0).getStatus());
    assertEquals(200, resultado.get(1).getStatus());
    assertEquals("multi hilo", Files.readString(dir.resolve("mt.txt")));
  }

  @Test
  void searchEncuentraPorTermYMatchAll() {
    Map<String, Object> metadata = metadata("busca-1");
    // tipo contrato puts this document alone in idx-contrato; the other documents in this class
    // use idx-general.
    metadata.put("tipo", "contrato");
    client.upload(REPO, metadata, "contrato".getBytes());

    JSONObject hits = new JSONObject(client.search("idx-contrato", "documento", "{\"query\":{\"term\":{\"clave\":\"busca-1\"}}}")).getJSONObject("hits");
    assertEquals(1, hits.getInt("total"));
    assertEquals(BUCKET + "/busca-1", hits.getJSONArray("hits").getJSONObject(0).getString("_id"));
    assertEquals("contrato", hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getString("tipo"));

    // Comma-separated indices are searched together; no document here is indexed under idx-otro,
    // so the total stays 1.
    JSONObject todos = new JSONObject(client.search("idx-contrato,idx-otro", "documento", "{\"query\":{\"match_all\":{}}}")).getJSONObject("hits");
    assertEquals(1, todos.getInt("total"));
  }

  @Test
  void documentoInexistenteEsRigClientException() {
    // Unlike the directory download, which reports 404 as a status, these two forms must throw.
    assertThrows(RigClientException.class, () -> client.download(BUCKET, "no-existe", new ByteArrayOutputStream()));
    assertThrows(RigClientException.class, () -> client.download(BUCKET, "no-existe", dir.resolve("x").toString()));
  }

  @Test
  void searchRechazaArgumentosVacios() {
    assertThrows(IllegalArgumentException.class, () -> client.search(" ", "documento", "{}"));
    assertThrows(IllegalArgumentException.class, () -> client.search("idx", null, "{}"));
    assertThrows(IllegalArgumentException.class, () -> client.search("idx", "documento", ""));
    // Valid JSON, but range is not among the match_all, term and match queries the server accepts,
    // so it answers 400.
    assertThrows(RigClientException.class, () -> client.search("idx", "documento", "{\"query\":{\"range\":{}}}"));
  }

  @Test
  void uploadRechazaListasDesigualesOVaciasYRepositorioNoRegistrado() {
    List<Map<String, Object>> metadatos = new ArrayList<>(List.of(metadata("lista")));
    List<InputStream> streams = new ArrayList<>();
    // One metadata map against zero streams, then both lists empty.
    assertThrows(RigClientException.class, () -> client.upload(REPO, metadatos, streams));
    assertThrows(RigClientException.class, () -> client.upload(REPO, new ArrayList<>(), streams));
    // The server answers 400 for a repository that was never registered.
    assertThrows(RigClientException.class, () -> client.upload("NO_REGISTRADO", metadata("x"), "x".getBytes()));
  }

  private static Map<String, Object> metadata(String clave) {
    Map<String, Object> metadata = new HashMap<>();
    // '/' becomes '_' so a clave that is a path still gives a single file name for n.
    metadata.put("n", clave.replace('/', '_') + ".txt");
    metadata.put("clave", clave);
    metadata.put("tipo", "general");
    return metadata;
  }

  private static InputStream stream(String contenido) {
    // Explicit UTF-8 so the bytes don't depend on the platform charset.
    return new ByteArrayInputStream(contenido.getBytes(StandardCharsets.UTF_8));
  }

  private static JSONObject exito(String respuesta, int i) {
    JSONArray success = new JSONObject(respuesta).getJSONArray("success");
    return success.getJSONObject(i);
  }
}
