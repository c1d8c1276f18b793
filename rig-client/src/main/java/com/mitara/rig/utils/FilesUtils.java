/*
 * Writes a stream to the file at the given path with Commons IO, which creates missing parent
 * directories; an IOException becomes a RigClientException naming the path.
 */
package com.mitara.rig.utils;

import com.mitara.rig.client.RigClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FilesUtils {

	public void save(InputStream source, String fullFileName) {
		try {
			File file = new File(fullFileName);
			FileUtils.copyInputStreamToFile(source, file);
		} catch (IOException e) {
			throw new RigClientException(String.format("Error al guardar archivo %s", fullFileName), e);
		}
	}

}
