/*
 * Reads test settings from sro_it.properties in the user's home directory, then answers each
 * lookup from JVM system properties first and that file second. If the file is missing, the file
 * table stays empty and no error is raised.
 */
package com.veldeza.common.test;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SrTestProperties {

	private final Properties properties;

	public SrTestProperties() {
		String userHome = "" + System.getProperty("user.home");
		String propertyFileName = "sro_it.properties";
		Path homePropertiesFilePath = Paths.get(userHome, propertyFileName);

		properties = new Properties();

		// An unreadable file is rethrown unchecked. Without a file, getProperty can still answer
		// from system properties.
		if (!homePropertiesFilePath.toFile().exists()) return;
		try (InputStream is = new FileInputStream(homePropertiesFilePath.toFile())) {
			properties.load(is);
		} catch (Exception e) {
			throw new RuntimeException("error during load of " + propertyFileName, e);
		}
	}

	public String getProperty(String key) {
		String res = System.getProperty(key);
		// A system property set to an empty string counts as unset, so the file value is used
		// instead.
		if (!Strings.isNullOrEmpty(res)) return res;
		return properties.getProperty(key);
	}
}
