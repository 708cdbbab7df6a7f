/*
 * Reads the manifest of the jar that holds ManifestHandler once, in the constructor, and exposes
 * its Implementation-Version and Implementation-Build main attributes; getVersion joins both into
 * one string. When the class is not loaded from a jar, or opening the connection fails, an empty
 * manifest is used instead, so the getters return null rather than throwing.
 */
package com.assaabloy.shared.dsr.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extract Implementation-Version and Implementation-Build from the manifest of the jar holding this class.
 */
public class ManifestHandler {

	private static final Logger LOGGER = LogManager.getLogger(ManifestHandler.class);
	private Manifest manifest;	// Manifest for this class jar file.

	public ManifestHandler() {
		try {
			// The path names this class's own .class file, so the URL is a jar: URL when the class
			// is packaged in a jar.
			final URL jarURL = getClass().getResource(
					"/com/assaabloy/shared/dsr/util/ManifestHandler.class");		
			final URLConnection conn = jarURL.openConnection();
			// A class loaded from a directory gives a file-based connection rather than a
			// JarURLConnection, which leads to the empty-manifest branch.
			if (conn instanceof JarURLConnection) {
				final JarURLConnection jurlConn = (JarURLConnection) jarURL.openConnection();
				manifest = jurlConn.getManifest();
			} else {
				LOGGER.warn("No manifest found in jar: " + conn.getURL().toExternalForm());
				manifest = new Manifest();
			}
		} catch (IOException e) {
			LOGGER.error("Failed to create jar connection: {}", e);
			manifest = new Manifest();
		}
	}

	public String getImplementationVersion() {
		return getManifestAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString());
	}

	public String getImplementationBuild() {
		return getManifestAttribute("Implementation-Build");
	}

	private String getManifestAttribute(String key) {
		String value = null;
		if (manifest != null) {
			final Attributes attr = manifest.getMainAttributes();
			// A missing key leaves value as null.
			if (attr != null && attr.getValue(key) != null) {
				value = attr.getValue(key);
			}
		}
		return value;
	}

	/* Create a String describing this software element */
	public String getVersion() {
		// Missing attributes appear as the text "null", for example "Version: null buildno: null".
		return "Version: " + getImplementationVersion()
				+ " buildno: " + getImplementationBuild();
	}
}
