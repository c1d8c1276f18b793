/*
 * Fetches a list of document keys in parallel through a RigClient into files under an output
 * directory. download() cuts the shared list into chunks of maxPartitions requests and runs each
 * chunk on a fixed pool of maxThreads threads. It waits up to one hour and returns the shared
 * list, with each request's status set from the client's result. A key whose file path would leave
 * the output directory, or whose download throws, is marked 404.
 */
package com.mitara.rig.client.multithread;

import com.mitara.rig.client.RigClient;

import fd.org.apache.commons.collections4.ListUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cliente genérico que permite realizar lectura asincrona a t fuentes con listas de documentos a leer.
 * 
 */
public class MultiThreadDownloadToDirectory {

	public static final int DEFAULT_MAX_THREADS_TO_DOWNLOAD = 15;
	public static final int DEFAULT_MAX_PARTITION_TO_DOWNLOAD = 5;

	private final Log log = LogFactory.getLog(MultiThreadDownloadToDirectory.class);

	private int maxThreads;
	private int maxPartitions;

	private String bucket;
	private String outputDir;

	private RigClient client;
	private List<DownloadRequest> list;

	public MultiThreadDownloadToDirectory(RigClient client, String bucket, List<DownloadRequest> list, String outputDir) {
		this(client, bucket, list, outputDir, DEFAULT_MAX_THREADS_TO_DOWNLOAD, DEFAULT_MAX_PARTITION_TO_DOWNLOAD);
	}

	public MultiThreadDownloadToDirectory(RigClient client, String bucket, List<DownloadRequest> list, String outputDir, int maxThreads) {
		this(client, bucket, list, outputDir, maxThreads, DEFAULT_MAX_PARTITION_TO_DOWNLOAD);
	}
	
	/**
	 * Takes the same types as the other overloads, but the int comes before bucket, which sets
	 * this one apart as the chunk-size variant.
	 */
	public MultiThreadDownloadToDirectory(RigClient client, int maxPartitions, String bucket, List<DownloadRequest> list, String outputDir ) {
		this(client, bucket, list, outputDir, DEFAULT_MAX_THREADS_TO_DOWNLOAD, maxPartitions);
	}

	public MultiThreadDownloadToDirectory(RigClient client, String bucket, List<DownloadRequest> list, String outputDir, int maxThreads, int maxPartitions) {
		if (list.isEmpty())
			throw new IllegalArgumentException("La lista no puede estar vacia");

		this.client = client;

		this.maxThreads = maxThreads;
		// maxPartitions is the size of each chunk, not the number of chunks: 12 requests with 5
		// give chunks of 5, 5 and 2. Both values must be positive, or the partitioning or the pool
		// creation throws.
		this.maxPartitions = maxPartitions;

		this.bucket = bucket;
		this.list = Collections.synchronizedList(list);

		this.outputDir = outputDir;
	}

	public List<DownloadRequest> download() {
		if (log.isInfoEnabled())
			log.info(String.format("Se inicia ejecución tamaño: %d", this.list.size()));

		ExecutorService executor = Executors.newFixedThreadPool(this.maxThreads);

		for (List<DownloadRequest> tmp : ListUtils.partition(list, this.maxPartitions)) {
			if (log.isDebugEnabled())
				log.debug(String.format("Bloque de %d", this.maxPartitions));

			executor.execute(new ProcessKeyList(tmp));
		}

		executor.shutdown();

		try {
			// If the hour passes, download() returns while workers may still be running, so some
			// statuses may still be -1.
			executor.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException exc) {
			log.warn(String.format("Esperando que termine la descarga de %d documento(s)", this.list.size()), exc);
			Thread.currentThread().interrupt();
		}

		return this.list;
	}

	public class ProcessKeyList implements Runnable {

		private List<DownloadRequest> localList;

		public ProcessKeyList(List<DownloadRequest> localList) {
			this.localList = localList;
		}

		@Override
		public void run() {

			if (log.isDebugEnabled())
				log.debug(String.format("Inicia ejecución thread(%s) multi-descarga", Thread.currentThread().getName()));

			for (DownloadRequest request : this.localList) {
				try {
					this.download(request);
				} catch (Throwable exc) {
					log.warn(String.format("Descargando key: %s", request.getKey()), exc);
					// Any failure, including a key rejected by resolveFile, is recorded as 404,
					// and the loop goes on with the next key.
					this.setStatus(request, 404);
				}
			}

			if (log.isDebugEnabled())
				log.debug(String.format("Termina ejecución thread(%s) multi-descarga", Thread.currentThread().getName()));
		}

		public void download(DownloadRequest request) {
			int responseCode = client.download(bucket, request.getKey(), this.resolveFile(request.getKey()).getPath());
			this.setStatus(request, responseCode);
		}

		private File resolveFile(String key) {
			File target = new File(outputDir, key);
			try {
				// With a null outputDir the file resolves against the working directory, and the
				// base is that directory's canonical path.
				String basePath = (outputDir == null ? new File("") : new File(outputDir)).getCanonicalPath();
				// The trailing separator keeps a sibling such as /data2 from passing a prefix
				// check against /data.
				if (!basePath.endsWith(File.separator))
					basePath = basePath + File.separator;
				// Canonical paths resolve ".." and links, so with outputDir /data the key ../etc/x
				// gives /etc/x, which does not start with /data/ and is refused.
				if (!target.getCanonicalPath().startsWith(basePath))
					throw new IllegalArgumentException(String.format("Key %s fuera del directorio de salida", key));
			} catch (IOException exc) {
				throw new IllegalArgumentException(String.format("Key %s inválida", key), exc);
			}
			return target;
		}

		private void setStatus(DownloadRequest request, int responseCode) {
			// Looks the entry up by key through equals, so with duplicate keys every result goes
			// to the first one.
			int indexOfList = list.indexOf(request);
			list.get(indexOfList).setStatus(responseCode);
		}
	}
}
