package com.veldeza.marketplace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers for exchange files and zipped request payloads.
 */
public class MpZipUtils {

	/**
	 * Writes destDir/&lt;file name&gt;.zip holding the single file filePath.
	 */
	public static void zip(String filePath, String destDir) throws IOException {
		// The entry is named after the file alone, so the archive holds no directory part; an
		// existing zip of the same name in destDir is overwritten.
		File file = new File(filePath);
		try (OutputStream os = new FileOutputStream(new File(destDir, file.getName() + ".zip"));
				ZipOutputStream zos = new ZipOutputStream(os)) {
			zos.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), zos);
			zos.closeEntry();
		}
	}

	/**
	 * A zip archive in memory holding content as one entry named after fileName (its last path
	 * segment).
	 */
	public static byte[] zip(String fileName, byte[] content) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			// Only the last path segment names the entry, e.g. "out/orders.xml" gives the entry
			// "orders.xml".
			zos.putNextEntry(new ZipEntry(new File(fileName).getName()));
			zos.write(content);
			zos.closeEntry();
		}
		// The bytes are read only after the zip stream is closed, since closing writes the
		// archive's central directory.
		return bos.toByteArray();
	}

	/**
	 * Extracts every file entry of the archive zipPath into destDir, replacing existing files.
	 */
	public static void unzip(String zipPath, String destDir) throws IOException {
		try (InputStream is = Files.newInputStream(Paths.get(zipPath));
				ZipInputStream zis = new ZipInputStream(is)) {
			ZipEntry entry;
			// Entry names are resolved against destDir and normalized; one that leaves it, e.g.
			// "../x", stops the extraction with an IOException, and entries already written stay
			// in place.
			Path base = Paths.get(destDir).toAbsolutePath().normalize();
			while ((entry = zis.getNextEntry()) != null) {
				Path dest = Paths.get(destDir, entry.getName()).toAbsolutePath().normalize();
				if (!dest.startsWith(base)) {
					throw new IOException("Zip entry outside destination directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(dest);
				} else {
					// Parent directories are created because an archive need not list a directory
					// entry before its files.
					Files.createDirectories(dest.getParent());
					Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
				}
				zis.closeEntry();
			}
		}
	}
}
