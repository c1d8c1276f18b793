/*
 * Downloads, uploads and searches documents over HTTP, sending each request to the next base URL
 * in a configured list. The single-document upload overloads wrap a file, byte array or stream in
 * one-element lists for the list-based upload. That upload writes the metadata as
 * newline-separated JSON, encodes it once as UTF-8 for both the control part and its SHA-1, and
 * posts the documents as multipart. Stream content is teed into temporary files on the first
 * attempt so retries can resend it from disk. Download and upload retry up to three times after
 * the first attempt, while search makes a single request, and failures surface as
 * RigClientException.
 */
package com.mitara.rig.client;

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

public class RigClient4 {
	public final static String RIG_CLIENT = "RIG Client/0.4.1";
	/**
	 * Retries after the first attempt; retry++ >= MAX_RETRIES allows four requests in total for
	 * download and upload.
	 */
	public final static int MAX_RETRIES = 3;
	/**
	 * Milliseconds to sleep between attempts.
	 */
	public final static int MAX_RETRIES_WAIT = 500;
	private final static String URI_PATH_SEARCH = "v2/_search";
	private final static String URI_PATH_DOCUMENTS = "v2/documents";

	private final static Log log = LogFactory.getLog(RigClient4.class);

	/**
	 * Declares the control part as text/plain with an explicit UTF-8 charset, matching the bytes
	 * produced for it in upload.
	 */
	private static final ContentType TEXT_PLAIN_UTF8 = ContentType.create("text/plain", Consts.UTF_8);

	/**
	 * Base URLs checked by verificaUrl to have an http or https prefix and stored without one
	 * trailing slash.
	 */
	private String[] url;

	public RigClient4() {
		// Splits the rig.url system property on commas, or uses the two default hosts; entries are
		// not trimmed before the scheme check.
		this(System.getProperty("rig.url", "http://203.0.113.30,http://203.0.113.31").split(","));
	}

	public RigClient4(String... url) {
		this.url = verificaUrl(url);
		// The client version is logged once per instance, at construction.
		if (log.isInfoEnabled())
			log.info(String.format("Versión: %s", RIG_CLIENT));
	}

	/**
	 *  Download
	 * 
	 * @param bucket
	 * @param key
	 * @param output
	 */
	public void download(String bucket, String key, OutputStream output) {
		// The RigClientException for a bad status is caught below and wrapped again, so the
		// message names bucket and key and the cause holds the HTTP detail.
		try {
			HttpResponse<InputStream> response;
			int responseCode;
			int retry = 0;

			while (true) {
				response = Unirest
					.get(String.format("%s/%s/{bucket}", this.getURL(), URI_PATH_DOCUMENTS))
					.header("user-agent", RIG_CLIENT)
					.routeParam("bucket", bucket)
					.queryString("key", key)
					.asBinary();

				responseCode = response.getStatus();

				// Statuses 200 to 206 inclusive count as success; the body is copied to the
				// caller's stream, which stays open.
				if (responseCode >= 200 && responseCode <= 206) {
					IOUtils.copy(response.getRawBody(), output);
					return;
				}
				// Failures bring retry to 1, 2 and 3 and the fourth one breaks, so at most four
				// requests run with three pauses of 500 ms.
				if (retry++ >= MAX_RETRIES)
					break;
				log.info(String.format("Reintento(%d), HTTP(%d - %s)", retry, responseCode, response.getStatusText()));
				try {
					Thread.sleep(MAX_RETRIES_WAIT);
				} catch (InterruptedException exc) {
				}
			}
			// The final failing body is buffered in memory so it can appear in the exception
			// message.
			ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
			IOUtils.copy(response.getRawBody(), baOutput);
			throw new RigClientException(String.format(
					"Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s", responseCode,
					response.getStatusText(), response.getHeaders(), baOutput.toString()));
		} catch (Throwable exc) {
			throw new RigClientException(String.format("Descargando bucket: %s, key: %s", bucket, key), exc);
		}
	}

	/**
	 * Upload
	 * 
	 * @param repositorio
	 * @param metadata
	 * @param filename
	 * @return cuerpo de la respuesta del servicio
	 */
	public String upload(String repositorio, Map<String, Object> metadata, String filename) {
		// The file stream is closed in finally on every path; a close error is only logged so it
		// never replaces the result or the first exception.
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			return upload(repositorio, metadata, inputStream);
		} catch (Exception exc) {
			// Errors from the inner upload, RigClientException included, are wrapped again with
			// the repository name.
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

	/**
	 * Upload
	 * 
	 * @param repositorio
	 * @param metadata 
	 * @param buf
	 * @return cuerpo de la respuesta del servicio
	 */
	public String upload(String repositorio, Map<String, Object> metadata, byte[] buf) {
		return upload(repositorio, metadata, new ByteArrayInputStream(buf));
	}

	/**
	 * Upload
	 * 
	 * @param repositorio
	 * @param metadata
	 * @param inputStream
	 * @return cuerpo de la respuesta del servicio
	 */
	public String upload(String repositorio, Map<String, Object> metadata, InputStream inputStream) {
		// One-element lists pair the document and its metadata at index 0.
		List<InputStream> inputStreamList = new ArrayList<InputStream>();
		List<Map<String, Object>> metadataList = new ArrayList<Map<String, Object>>();

		inputStreamList.add(inputStream);
		metadataList.add(metadata);
		return upload(repositorio, metadataList, inputStreamList);
	}
	
	/**
	 * Buscar
	 * 
	 * @param indices
	 * @param types
	 * @param dsl
	 * @return cuerpo de la respuesta del servicio
	 */
	public String search(String indices, String types, String dsl) {
		// Each argument must be non-null and contain a non-whitespace character; these checks
		// throw IllegalArgumentException before any request, outside the catch below.
		if (indices == null || indices.trim().length() == 0)
			throw new IllegalArgumentException("indice(s) no debe estar nulo o vacio");
		if (types == null || types.trim().length() == 0)
			throw new IllegalArgumentException("type(s) no debe estar nulo o vacio");
		if (dsl == null || dsl.trim().length() == 0)
			throw new IllegalArgumentException("dsl no debe estar nulo o vacio");
		try {
			// Indices and types become path segments and the query goes as the form field dsl;
			// unlike download and upload, only one request is made.
			HttpResponse<String> response = Unirest
				.post(String.format("%s/%s/{indices}/{types}", this.getURL(), URI_PATH_SEARCH))
				.header("user-agent", RIG_CLIENT)
				.routeParam("indices", indices)
				.routeParam("types", types)
				.field("dsl", dsl)
				.asString();
			int responseCode = response.getStatus();
	
			if (responseCode >= 200 && responseCode <= 206) {
				return response.getBody().toString();
			}
			// A non-2xx status builds a message with the headers, body and query, and the catch
			// below wraps it once more.
			throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s\nBuscando: indices(%s), types(%s), query(%s)", responseCode,
					response.getStatusText(), response.getHeaders(), response.getBody().toString(), indices, types, dsl));
		} catch (Throwable exc) {
			throw new RigClientException(String.format("Buscando: indices(%s), types(%s), query(%s)", indices, types, dsl), exc);
		}
	}

	/**
	 * Upload
	 * 
	 * @param repositorio
	 * @param metadataList
	 * @param inputStreamList
	 * @return cuerpo de la respuesta del servicio
	 */
	protected String upload(String repositorio, List<Map<String, Object>> metadataList, List<InputStream> inputStreamList) {
		// Lists must match in size and be nonempty because metadata i names and describes stream
		// i; both checks run before temporary files are created.
		if (metadataList.size() != inputStreamList.size())
			throw new RigClientException("El tamaño de las listas (metadata vs inputStream) deben ser iguales");
		if (metadataList.size() == 0)
			throw new RigClientException("Las listas no deben estar vacias");

		InputStream inputStreamArchivoControl = null;
		HttpResponse<String> response = null;

		try {
			long start = 0L;
			List<File> tmpFilesList = new ArrayList<File>();
			List<FileOutputStream> filesOutputStreamList = new ArrayList<FileOutputStream>();
			List<InputStream> reuseInputStreamList = new ArrayList<InputStream>();

			// Cada flujo se copia a un archivo temporal mientras se envía, para poder reintentar
			for (InputStream in : inputStreamList) {
				// Each TeeInputStream copies what the first request reads into its temporary file,
				// so the file holds the bytes sent for that stream.
				tmpFilesList.add(File.createTempFile("rc-", ".tmp"));
				filesOutputStreamList.add(new FileOutputStream(tmpFilesList.get(tmpFilesList.size() - 1)));
				reuseInputStreamList.add(new TeeInputStream(in, filesOutputStreamList.get(filesOutputStreamList.size() - 1)));
			}
			try {
				int retry = 0;
				// Used both for the control part bytes and for the bytes that are hashed, so the
				// SHA-1 sent always matches the part content.
				String charset = "UTF-8";

				while (true) {
					StringWriter controlWriter = new StringWriter();

					// start is reset on every attempt, so the logged duration covers only the
					// successful request.
					if (log.isInfoEnabled())
						start = System.currentTimeMillis();
					for (Map<String, Object> metadata : metadataList) {
						// Writes one JSON line per metadata map, in the same order as the document
						// parts.
						controlWriter.write(String.format("%s\n", new JSONObject(metadata).toString()));
					}
					inputStreamArchivoControl = new ByteArrayInputStream(controlWriter.toString().getBytes(charset));
					MultipartBody body = Unirest
						.post(String.format("%s/%s/", this.getURL(), URI_PATH_DOCUMENTS))
						.header("user-agent", RIG_CLIENT)
						.header("accept", "application/json")
						.field("repositorio", repositorio)
						.field("sha1ArchivoControl", DigestUtils.sha1Hex(controlWriter.toString().getBytes(charset)))
						.field("archivoControl", inputStreamArchivoControl, TEXT_PLAIN_UTF8, "archivoControl.json");
					for (int i = 0; i < reuseInputStreamList.size(); i++) {
						// The part file name is the URL-encoded String under metadata key n; if
						// that key is absent or holds another type, the upload fails.
						body.field("document", reuseInputStreamList.get(i), ContentType.APPLICATION_OCTET_STREAM, URLEncoder.encode((String) metadataList.get(i).get("n"), "UTF-8"));
					}
					response = body.asString();
					int responseCode = response.getStatus();

					if (responseCode >= 200 && responseCode <= 206)
						break;
					if (retry++ >= MAX_RETRIES)
						throw new RigClientException(String.format("Respuesta HTTP no esperada  (%d - %s)\n*** Headers ***\n%s\n*** Body ***\n%s", responseCode, response.getStatusText(), response.getHeaders(), response.getBody().toString()));
					log.info(String.format("Reintento(%d), HTTP(%d - %s)", retry, responseCode, response.getStatusText()));
					// Only the first failure closes the file writers, which leaves the temporary
					// files complete before they are reread.
					if (retry == 1) {
						for (FileOutputStream out : filesOutputStreamList) {
							out.flush();
							IOUtils.closeQuietly(out);
						}
					}
					// Every failure closes the readers of that attempt; after the first one these
					// are the tee streams, and closing a TeeInputStream also closes the caller's
					// stream it wraps.
					for (InputStream in : reuseInputStreamList) {
						IOUtils.closeQuietly(in);
					}
					// Los reintentos leen de los archivos temporales
					reuseInputStreamList = new ArrayList<InputStream>();
					// Each retry opens new readers on the temporary files, starting from their
					// first byte.
					for (File f : tmpFilesList) {
						reuseInputStreamList.add(new FileInputStream(f));
					}
					try {
						Thread.sleep(MAX_RETRIES_WAIT);
					} catch (InterruptedException exc) {
					}
				}
				if (log.isInfoEnabled()) {
					long end = System.currentTimeMillis();
					log.info(String.format("Tiempo del servicio RIG Upload %s seg", String.valueOf((float) (end - start) / 1000)));
				}
			} finally {
				// Cleanup on success and failure closes readers and writers, deletes temporary
				// files now or at JVM exit, and closes the control stream.
				if (reuseInputStreamList != null) {
					for (InputStream in : reuseInputStreamList) {
						IOUtils.closeQuietly(in);
					}
				}
				if (filesOutputStreamList != null) {
					for (FileOutputStream out : filesOutputStreamList) {
						out.flush();
						IOUtils.closeQuietly(out);
					}
				}
				if (tmpFilesList != null) {
					for (File f : tmpFilesList) {
						if (!f.delete())
							f.deleteOnExit();
					}
				}
				if (inputStreamArchivoControl != null) {
					inputStreamArchivoControl.close();
					inputStreamArchivoControl = null;
				}
			}
		} catch (Throwable exc) {
			throw new RigClientException(String.format("Subiendo al repositorio '%s'", repositorio), exc);
		}
		// Reaching this line means the loop ended through the success break, so response holds a
		// 2xx reply.
		return response.getBody().toString();
	}

	private String[] verificaUrl(String... url) {
		for (int i = 0; i < url.length; i++) {
			if (!(url[i].startsWith("http://") || url[i].startsWith("https://")))
				throw new IllegalArgumentException(String.format("URL %s inválido debe comenzar con http[s]://", url[i]));
			url[i] = (url[i].endsWith("/") ? url[i].substring(0, url[i].length() - 1) : url[i]);
		}
		return url;
	}

	/**
	 * Last index handed out; it starts at 0, so with several URLs the first request uses url[1].
	 */
	private int nextUrl = 0;

	// Reparte las peticiones entre los URL configurados (round robin)
	private String getURL() {
		// For three URLs the order is 1, 2, 0, 1; a single URL is always index 0.
		nextUrl = (nextUrl + 1 < url.length ? nextUrl + 1 : 0);
		return url[nextUrl];
	}
}
