/*
 * Stand-in del servicio RIG ("buscachin"): el servicio real de documentos no se puede tener aquí.
 * Reemplazo pequeño, en memoria, con sólo lo que llama el cliente RIG:
 * - POST /data/api/repositorios                 registra un repositorio (LoadRepository)
 * - POST /v1/documents/ y /v2/documents/        carga documentos con su archivo de control (multipart)
 * - GET  /v1/documents/{bucket}?key=K y /v2/... descarga un documento
 * - POST /v2/_search/{indices}/{types}          busca en la metadata (match_all, term y match)
 *
 * Uso: java -jar stubs/target/rig-stubs-0.5.0-all.jar [puerto]
 */
package com.mitara.rig.stubs;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RigServiceStub extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Pattern CAMPO = Pattern.compile("\\{([^}]+)\\}");
  private static final Pattern DOCUMENTO = Pattern.compile("/v[12]/documents/([^/]+)");
  private static final Pattern BUSQUEDA = Pattern.compile("/v2/_search/([^/]+)/([^/]+)");

  private final Map<String, JSONObject> repositorios = new HashMap<>();
  // bucket -> key -> documento
  private final Map<String, Map<String, Documento>> documentos = new LinkedHashMap<>();

  private static class Documento {
    private final byte[] contenido;
    private final String indice;
    private final JSONObject metadata;

    Documento(byte[] contenido, String indice, JSONObject metadata) {
      this.contenido = contenido;
      this.indice = indice;
      this.metadata = metadata;
    }
  }

  /**
   * Arranca el stand-in en localhost (puerto 0: uno libre).
   */
  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("localhost", port));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new RigServiceStub(), "/*").getRegistration()
        .setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
    server.setHandler(context);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.format("Stand-in del servicio RIG escuchando en %s", server.getURI()).println();
    server.join();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String path = req.getPathInfo();
    Matcher busqueda = BUSQUEDA.matcher(path);
    if ("/data/api/repositorios".equals(path)) {
      registraRepositorio(req, resp);
    } else if (path.matches("/v[12]/documents/?")) {
      carga(req, resp);
    } else if (busqueda.matches()) {
      busca(Arrays.asList(busqueda.group(1).split(",")), busqueda.group(2), req.getParameter("dsl"), resp);
    } else {
      responde(resp, 404, error(String.format("Ruta %s no encontrada", path)));
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Matcher ruta = DOCUMENTO.matcher(req.getPathInfo());
    Documento documento = null;
    if (ruta.matches()) {
      synchronized (this) {
        documento = documentos.getOrDefault(ruta.group(1), Map.of()).get(req.getParameter("key"));
      }
    }
    if (documento == null) {
      responde(resp, 404, error(String.format("Documento no encontrado: %s?key=%s", req.getPathInfo(), req.getParameter("key"))));
      return;
    }
    resp.setContentType("application/octet-stream");
    resp.getOutputStream().write(documento.contenido);
  }

  private void registraRepositorio(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    JSONObject repositorio;
    try {
      repositorio = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException exc) {
      responde(resp, 400, error(String.format("El repositorio no es JSON: %s", exc.getMessage())));
      return;
    }
    if (repositorio.optString("key").isEmpty()) {
      responde(resp, 400, error("El repositorio no tiene key"));
      return;
    }
    synchronized (this) {
      repositorios.put(repositorio.getString("key"), repositorio);
    }
    responde(resp, 201, repositorio.toString());
  }

  private void carga(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    Map<String, String> campos = new HashMap<>();
    byte[] control = new byte[0];
    List<byte[]> archivos = new ArrayList<>();
    for (Part part : req.getParts()) {
      byte[] bytes = part.getInputStream().readAllBytes();
      if ("document".equals(part.getName())) {
        archivos.add(bytes);
      } else if ("archivoControl".equals(part.getName())) {
        control = bytes;
      } else {
        campos.put(part.getName(), new String(bytes, StandardCharsets.UTF_8));
      }
    }
    JSONObject repositorio;
    synchronized (this) {
      repositorio = repositorios.get(campos.get("repositorio"));
    }
    if (repositorio == null) {
      responde(resp, 400, error(String.format("Repositorio %s no registrado", campos.get("repositorio"))));
      return;
    }
    if (!sha1Hex(control).equalsIgnoreCase(campos.getOrDefault("sha1ArchivoControl", ""))) {
      responde(resp, 400, error("El sha1ArchivoControl no corresponde al archivoControl"));
      return;
    }
    List<JSONObject> metadatos = new ArrayList<>();
    try {
      for (String linea : new String(control, StandardCharsets.UTF_8).split("\n")) {
        if (!linea.trim().isEmpty()) {
          metadatos.add(new JSONObject(linea));
        }
      }
    } catch (JSONException exc) {
      responde(resp, 400, error(String.format("Línea inválida en archivoControl: %s", exc.getMessage())));
      return;
    }
    if (metadatos.size() != archivos.size()) {
      responde(resp, 400, error(String.format("El archivoControl tiene %d línea(s) y se recibieron %d documento(s)", metadatos.size(), archivos.size())));
      return;
    }
    JSONArray success = new JSONArray();
    JSONArray errors = new JSONArray();
    synchronized (this) {
      for (int i = 0; i < metadatos.size(); i++) {
        JSONObject metadata = metadatos.get(i);
        try {
          String bucket = expande(repositorio.optString("s3BucketNamingExpression"), metadata);
          String key = expande(repositorio.optString("s3KeyNamingExpression"), metadata);
          String indice = expande(repositorio.optString("esIndexNamingExpression"), metadata);
          Map<String, Documento> enBucket = documentos.computeIfAbsent(bucket, b -> new LinkedHashMap<>());
          if (enBucket.containsKey(key) && !repositorio.optBoolean("updatableDocuments")) {
            throw new IllegalArgumentException(String.format("Ya existe el documento bucket: %s, key: %s", bucket, key));
          }
          metadata.put("_s3_bucket", bucket).put("_s3_key", key);
          enBucket.put(key, new Documento(archivos.get(i), indice, metadata));
          success.put(metadata);
        } catch (IllegalArgumentException exc) {
          errors.put(new JSONObject().put("n", metadata.opt("n")).put("error", exc.getMessage()));
        }
      }
    }
    responde(resp, 200, new JSONObject().put("success", success).put("errors", errors).toString());
  }

  private void busca(List<String> indices, String types, String dsl, HttpServletResponse resp) throws IOException {
    JSONObject query;
    try {
      query = new JSONObject(dsl == null ? "" : dsl).getJSONObject("query");
    } catch (JSONException exc) {
      responde(resp, 400, error(String.format("dsl inválido: %s", exc.getMessage())));
      return;
    }
    String tipo = query.length() == 1 ? query.keys().next() : "";
    JSONObject condicion = query.optJSONObject(tipo);
    boolean porCampo = ("term".equals(tipo) || "match".equals(tipo)) && condicion != null && condicion.length() == 1;
    if (!porCampo && !"match_all".equals(tipo)) {
      responde(resp, 400, error(String.format("Consulta no soportada: %s", query)));
      return;
    }
    String campo = porCampo ? condicion.keys().next() : null;
    JSONArray hits = new JSONArray();
    synchronized (this) {
      for (Map.Entry<String, Map<String, Documento>> bucket : documentos.entrySet()) {
        for (Map.Entry<String, Documento> entrada : bucket.getValue().entrySet()) {
          Documento documento = entrada.getValue();
          if (indices.contains(documento.indice) && (campo == null
              || String.valueOf(condicion.get(campo)).equals(String.valueOf(documento.metadata.opt(campo))))) {
            hits.put(new JSONObject().put("_index", documento.indice).put("_type", types)
                .put("_id", String.format("%s/%s", bucket.getKey(), entrada.getKey())).put("_source", documento.metadata));
          }
        }
      }
    }
    responde(resp, 200, new JSONObject().put("hits", new JSONObject().put("total", hits.length()).put("hits", hits)).toString());
  }

  /**
   * Reemplaza cada {campo} de la expresión por el valor de ese metadato.
   */
  private static String expande(String expresion, JSONObject metadata) {
    Matcher campo = CAMPO.matcher(expresion);
    StringBuilder sb = new StringBuilder();
    while (campo.find()) {
      if (!metadata.has(campo.group(1))) {
        throw new IllegalArgumentException(String.format("Falta el metadato %s de la expresión %s", campo.group(1), expresion));
      }
      campo.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(metadata.get(campo.group(1)))));
    }
    return campo.appendTail(sb).toString();
  }

  private static String sha1Hex(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    } catch (NoSuchAlgorithmException exc) {
      throw new IllegalStateException(exc);
    }
  }

  private static String error(String mensaje) {
    return new JSONObject().put("error", mensaje).toString();
  }

  private static void responde(HttpServletResponse resp, int status, String json) throws IOException {
    resp.setStatus(status);
    resp.setContentType("application/json;charset=UTF-8");
    resp.getWriter().write(json);
  }
}
