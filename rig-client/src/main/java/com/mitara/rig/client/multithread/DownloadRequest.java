/*
 * Holds one document key to fetch and the HTTP status its download ended with, which stays -1
 * until a downloader sets it. Equality looks only at the key, which lets the downloaders find a
 * request in their shared list with indexOf.
 */
package com.mitara.rig.client.multithread;

public class DownloadRequest {

	private String key;
	private int status=-1;


	public DownloadRequest(String key) {
		this.key = key;
	}


	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof DownloadRequest))
			return false;

		if (obj == this)
			return true;

		DownloadRequest tmp = (DownloadRequest) obj;

		// Status is ignored here, so two requests for the same key compare equal.
		return tmp.getKey().equals(this.getKey());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("DownloadRequest: {");
		builder.append("key: ").append(this.key);
		builder.append(", status: ").append(this.status);
		builder.append("}");

		return builder.toString();
	}
}
