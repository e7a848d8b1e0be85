/*
 * Stand-in for the remote config client: fetches a URL's text with a plain HTTP GET.
 */
package com.mt.httpservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ConfigLoader {

	/** Returns the body's text with its line end trimmed; throws when the fetch fails. */
	public static String getConfig(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).stripTrailing();
		}
	}
}
