/*
 * Saves and loads a download log as a java.util.Properties file with the keys url, location,
 * downloaded, filesize and parts. read rebuilds the LogEntity and hands the parsed parts to
 * addParts. save serializes getParts into the parts value, for example {0:1024, 1:2048} becomes
 * "0:1024,1:2048".
 */
package com.ralnotor.network.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes a LogEntity as a text file of key=value lines; the parts are "index:length"
 * pairs joined by commas.
 */
class TxtHelper {

	static LogEntity read(File file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		LogEntity log = new LogEntity(props.getProperty("url"));
		log.location = props.getProperty("location");
		// A missing count reads as "0". A value that is not a number throws NumberFormatException.
		log.downloaded = Integer.parseInt(props.getProperty("downloaded", "0"));
		log.filesize = Integer.parseInt(props.getProperty("filesize", "0"));
		Map<Integer, Integer> parts = new HashMap<Integer, Integer>();
		// A missing or empty parts value splits into a single empty string, which has no ':' and
		// is skipped below.
		for (String part : props.getProperty("parts", "").split(",")) {
			int sep = part.indexOf(':');
			// Requiring sep > 0 also skips any entry that starts with ':', because such an entry
			// has no index before the separator.
			if (sep > 0) {
				parts.put(Integer.valueOf(part.substring(0, sep)), Integer.valueOf(part.substring(sep + 1)));
			}
		}
		log.addParts(parts);
		return log;
	}

	static void save(File file, LogEntity log) throws IOException {
		Properties props = new Properties();
		props.setProperty("url", log.url);
		// Properties is a Hashtable, so setProperty throws NullPointerException when url or
		// location is null.
		props.setProperty("location", log.location);
		props.setProperty("downloaded", String.valueOf(log.downloaded));
		props.setProperty("filesize", String.valueOf(log.filesize));
		StringBuilder parts = new StringBuilder();
		for (Map.Entry<Integer, Integer> part : log.getParts().entrySet()) {
			if (parts.length() > 0) {
				parts.append(',');
			}
			parts.append(part.getKey()).append(':').append(part.getValue());
		}
		props.setProperty("parts", parts.toString());
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}
}
