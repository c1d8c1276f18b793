package com.mitara.rig.client;

import com.mitara.rig.stubs.RigServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Arranca una sola vez el stand-in del servicio RIG en un puerto libre de localhost
 * y apunta rig.url a él, para los programas que construyen new RigClient().
 */
final class ServicioRig {

  /**
   * Set once per JVM by the static initializer, so all test classes share one server.
   */
  static final String URL;

  static {
    try {
      URL = String.format("http://localhost:%d", RigServiceStub.start(0).getURI().getPort());
    } catch (Exception exc) {
      // A static initializer cannot throw checked exceptions.
      throw new ExceptionInInitializerError(exc);
    }
    // Set only after the server has started, so rig.url never points at a port with nothing
    // listening.
    System.setProperty("rig.url", URL);
  }

  private ServicioRig() {
  }

  /**
   * Registra un repositorio con LoadRepository y regresa lo que imprime.
   */
  static String registra(Path dir, String repositorio, String bucket, String key, String indice) throws IOException {
    Path schema = Files.writeString(dir.resolve(repositorio + "-schema.json"), "{\"type\":\"object\"}");
    Path mapping = Files.writeString(dir.resolve(repositorio + "-mapping.json"), "{}");
    return salida(() -> LoadRepository.main(new String[] {URL.substring("http://".length()), repositorio, bucket, key,
        schema.toString(), indice, mapping.toString()}));
  }

  /**
   * Corre el programa y regresa lo que imprime en System.out.
   */
  static String salida(Runnable programa) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream original = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      programa.run();
    } finally {
      // Restored in finally so a failing program does not leave System.out captured for later
      // tests.
      System.setOut(original);
    }
    return out.toString();
  }
}
