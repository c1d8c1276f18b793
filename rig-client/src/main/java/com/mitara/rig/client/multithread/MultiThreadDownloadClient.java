/*
 * Downloads each requested key from a set of HTTP base URLs and saves the body to a local file
 * named by the key. download() cuts the shared list into chunks of five and runs each chunk on a
 * pool of 15 threads. It blocks until all chunks finish or 24 hours pass. Each worker rotates
 * through the base URLs, retries failed responses and writes the final HTTP status back into the
 * matching request of the shared list, which download() then returns.
 */
package com.mitara.rig.client.multithread;

import com.mitara.rig.client.RigClientException;
import com.mitara.rig.utils.FilesUtils;

import fd.com.mashape.unirest.http.HttpResponse;
import fd.com.mashape.unirest.http.Unirest;
import fd.org.apache.commons.collections4.ListUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
/**
 * Cliente genérico que permite realizar lectura asincrona a t fuentes con listas de documentos a leer.
 * 
 */
public class MultiThreadDownloadClient {

	public static final int DEFAULT_MAX_THREADS_TO_DOWNLOAD = 15;
	private final Log log = LogFactory.getLog(MultiThreadDownloadClient.class);
	private List<DownloadRequest> list = Collections.emptyList();
	private String[] url;
	private String bucket;
	private FilesUtils utils = new FilesUtils();

	public MultiThreadDownloadClient(List<DownloadRequest> list, String bucket, String... url) {
		// With an empty list the constructor returns early, so the list stays empty and download()
		// sends no request and returns it.
		if (list.isEmpty()) {
			System.out.println("La lista no puede estar vacia");
			return;
		}

		this.url = verificaUrl(url);
		this.bucket = bucket;
		this.list = Collections.synchronizedList(list);
	}
	
	public List<DownloadRequest> download() {
		log.info("Se inicia ejecucion tamaño: " + this.list.size());
		startDownload(this.list);		
		return this.list;
	}

	private void startDownload(List<DownloadRequest> list) {
		ExecutorService executor = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS_TO_DOWNLOAD);

		for (List<DownloadRequest> tmp : ListUtils.partition(list, 5)) {
			log.info("nuevo bloque");
			executor.execute(new ProcessKeyList(tmp));
		}

		executor.shutdown();

		try {
			executor.awaitTermination(24, TimeUnit.HOURS);
		} catch (InterruptedException exc) {
			exc.printStackTrace(System.out);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Valida que las urls esten bien formadas y no finalice con '/'.
	 */
	private String[] verificaUrl(String... url) {
		for (int i = 0; i < url.length; i++) {
			if (!url[i].startsWith("http://") && !url[i].startsWith("https://"))
				throw new IllegalArgumentException(String.format("URL %s inválido debe comenzar con http[s]://", url[i]));

			url[i] = url[i].endsWith("/") ? url[i].substring(0, url[i].length()-1) : url[i];
		}

		return url;
	}

	private int nextUrl = 0;

	private String getURL() {
		// Advances before reading, so with three URLs the calls return url[1], url[2], url[0],
		// url[1] and so on; with one URL it always returns url[0].
		nextUrl = nextUrl +1 < url.length ? nextUrl +1 : 0;

		return url[nextUrl];
	}

	public class ProcessKeyList implements Runnable {

		private List<DownloadRequest> lista;

		public final static int MAX_RETRIES = 3;
		public final static int MAX_RETRIES_WAIT = 500;
		public final static String RIG_CLIENT = "RIG Client/0.5.0";
		private static final String URI_PATH_DOCUMENTS = "v2/documents";

		public ProcessKeyList(List<DownloadRequest> list) {
			this.lista = list;
		}

		@Override
		public void run() {
			log.info("Se inicia ejecucion de consulta");
			for (DownloadRequest request : lista)
				try {
					download(request);
				} catch (RigClientException exc) {
					log.error(exc.getMessage(), exc);
				}
			log.info(String.format("ESTATUS DE EJCUCION: %s", Thread.currentThread().getName()));
		}

		public void download(DownloadRequest request) {
			try {
				HttpResponse<InputStream> response;
				int responseCode;
				int indexOfList;
				int retry = 0;
				while (true) {
					response = Unirest.get(String.format("%s/%s/{bucket}", getURL(), URI_PATH_DOCUMENTS))
							.header("user-agent", RIG_CLIENT).routeParam("bucket", bucket).queryString("key", request.getKey()).asBinary();

					responseCode = response.getStatus();
					// The request is found by key through equals, so the status lands on the first
					// list entry with that key.
					indexOfList = list.indexOf(request);

					if (responseCode >= 200 && responseCode <= 206) {
						log.debug(String.format("Correcto! Se elimina de lista consulta: %s", request.getKey()));

						utils.save(response.getRawBody(), list.get(indexOfList).getKey());

						list.get(indexOfList).setStatus(responseCode);
						break;
					}

					// retry counts failed attempts: the check fails at 0, 1 and 2 and passes at 3,
					// so a key gets four requests in all before its last status is kept.
					if (retry++ >= MAX_RETRIES) {
						log.debug(String.format("no se pudo recuperar documento %s, status: %d", request.getKey(), responseCode));

						list.get(indexOfList).setStatus(responseCode);
						break;
					}

					log.info(String.format("Reintento(%d), HTTP(%d - %s)", retry, responseCode, response.getStatusText()));

					try {
						Thread.sleep(MAX_RETRIES_WAIT);
					} catch (InterruptedException exc) {
						// An interrupted wait is only logged, and the loop goes on with the next
						// attempt.
						log.warn(exc);
					}
				}
			} catch (Throwable exc) {
				// Any failure, including one while saving the file, leaves the status at its
				// earlier value and surfaces as RigClientException, which run() logs before moving
				// on to the next key.
				throw new RigClientException(String.format("Descargando bucket: %s, key: %s", bucket, request.getKey()),
						exc);
			}
		}
	}
}
