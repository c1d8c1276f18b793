/*
 * Runs the four older client classes against the in-memory service that ServicioRig starts once
 * for the whole run. The first test has each client upload a document and read it back. It then
 * checks keys built from non-ASCII metadata, that the number of connection-monitor threads stays
 * the same across further retrying uploads, and that a missing key raises RigClientException. The
 * second test checks that each client constructor rejects an address with no protocol or with ftp.
 */
package com.mitara.rig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mitara.rig.client.multithread.DownloadRequest;
import com.mitara.rig.client.multithread.MultiThreadDownloadClient;

import fd.com.mashape.unirest.http.utils.SyncIdleConnectionMonitorThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientesAnterioresTest {

  private static final String REPO = "ANTERIORES";
  /**
   * The bucket expression has no {field}, so every document of this repository lands in this one
   * bucket and the downloads can name it directly.
   */
  private static final String BUCKET = "bucket-anteriores";

  @TempDir
  Path dir;

  @Test
  @SuppressWarnings("deprecation")
  void cadaClienteAnteriorSubeYDescarga() throws IOException {
    // Key expression {n} makes each stored key equal to the metadata n, which the downloads by
    // file name and the clave checks below depend on.
    ServicioRig.registra(dir, REPO, BUCKET, "{n}", "idx-anteriores");
    // Written first because RigClient3 is given a file path to upload.
    Path archivo = Files.writeString(dir.resolve("v3.txt"), "version 3");

    RigClientOld old = new RigClientOld(ServicioRig.URL);
    old.upload(REPO, metadata("old.txt"), "version old".getBytes());
    old.download(BUCKET, "old.txt", dir.resolve("old.txt").toString());
    assertEquals("version old", Files.readString(dir.resolve("old.txt")));
    // Total is 1 because no other document in idx-anteriores has n equal to old.txt, and the
    // server compares a match field by exact value.
    String hits = old.search("idx-anteriores", "documento", "{\"query\":{\"match\":{\"n\":\"old.txt\"}}}");
    assertEquals(1, new JSONObject(hits).getJSONObject("hits").getInt("total"));

    RigClient1 v1 = new RigClient1(ServicioRig.URL);
    v1.upload(REPO, metadata("v1.txt"), new ByteArrayInputStream("version 1".getBytes()));
    // The lambdas adapt each client's download to Descarga, so one helper collects the bytes for
    // any of them.
    assertEquals("version 1", descarga((b, k, o) -> v1.download(b, k, o), "v1.txt"));

    RigClient2 v2 = new RigClient2(ServicioRig.URL);
    v2.upload(REPO, metadata("v2.txt"), "version 2".getBytes());
    assertEquals("version 2", descarga((b, k, o) -> v2.download(b, k, o), "v2.txt"));

    RigClient3 v3 = new RigClient3(ServicioRig.URL);
    v3.upload(REPO, metadata("v3.txt"), archivo.toString());
    assertEquals("version 3", descarga((b, k, o) -> v3.download(b, k, o), "v3.txt"));
    // By now no descriptor of the process may still point at a file whose name starts with rc-, so
    // each client must have closed its temporary files.
    assertEquals(0, temporalesAbiertos());

    // La metadata llega en UTF-8 aunque la plataforma de las pruebas sea ISO-8859-1
    assertEquals("old-año.txt", clave(old.upload(REPO, metadata("old-año.txt"), "x".getBytes())));
    assertEquals("v1-año.txt", clave(v1.upload(REPO, metadata("v1-año.txt"), new ByteArrayInputStream("x".getBytes()))));
    assertEquals("v2-año.txt", clave(v2.upload(REPO, metadata("v2-año.txt"), new ByteArrayInputStream("x".getBytes()), true)));
    assertEquals("v3-año.txt", clave(v3.upload(REPO, metadata("v3-año.txt"), "x".getBytes())));

    // Las cargas con reintentos no crean un pool y un thread de limpieza cada vez
    long monitores = monitoresDeConexiones();
    // The baseline just taken comes after both clients have already uploaded, so a pool created
    // once on first use is already counted and only creation per call would raise the number.
    v1.upload(REPO, metadata("v1-otra.txt"), new ByteArrayInputStream("x".getBytes()));
    v2.upload(REPO, metadata("v2-otra.txt"), new ByteArrayInputStream("x".getBytes()), true);
    assertEquals(monitores, monitoresDeConexiones());

    // no-existe was never uploaded, so the server answers 404 for it.
    assertThrows(RigClientException.class, () -> v1.download(BUCKET, "no-existe", new ByteArrayOutputStream()));
    assertThrows(RigClientException.class, () -> v2.download(BUCKET, "no-existe", new ByteArrayOutputStream()));
  }

  @Test
  @SuppressWarnings("deprecation")
  void urlSinProtocoloEsIllegalArgumentException() {
    assertThrows(IllegalArgumentException.class, () -> new RigClient("localhost:8080"));
    assertThrows(IllegalArgumentException.class, () -> new RigClientOld("ftp://localhost"));
    assertThrows(IllegalArgumentException.class, () -> new RigClient1("localhost"));
    assertThrows(IllegalArgumentException.class, () -> new RigClient2("localhost"));
    assertThrows(IllegalArgumentException.class, () -> new RigClient3("localhost"));
    assertThrows(IllegalArgumentException.class,
        () -> new MultiThreadDownloadClient(List.of(new DownloadRequest("k")), BUCKET, "localhost"));
  }

  private interface Descarga {
    void download(String bucket, String key, ByteArrayOutputStream output);
  }

  private static String descarga(Descarga cliente, String key) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    cliente.download(BUCKET, key, output);
    return output.toString();
  }

  /**
   * Reads _s3_key of the first success entry, the key the server expanded for that document.
   */
  private static String clave(String respuesta) {
    return new JSONObject(respuesta).getJSONArray("success").getJSONObject(0).getString("_s3_key");
  }

  private static long monitoresDeConexiones() {
    return Thread.getAllStackTraces().keySet().stream().filter(SyncIdleConnectionMonitorThread.class::isInstance).count();
  }

  /**
   * Archivos temporales rc-*.tmp de los clientes que el proceso aún tiene abiertos (Linux).
   */
  private static long temporalesAbiertos() throws IOException {
    // Each /proc/self/fd entry is a symbolic link to what the descriptor is open on; a link that
    // cannot be read, such as one closed during the listing, is not counted.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).getFileName().toString().startsWith("rc-");
        } catch (IOException exc) {
          return false;
        }
      }).count();
    }
  }

  /**
   * n is the only field the repository's expressions read; without it the server would list the
   * document under errors instead of success.
   */
  private static Map<String, Object> metadata(String n) {
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("n", n);
    return metadata;
  }
}
