/*
 * Builds a folder with two subfolders that each hold a file of the same name, compresses it with
 * Backup.compressPath into a gzip tar, then reads back every entry name and checks that both files
 * survive under their own relative paths.
 */
package com.veldeza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compressing a folder keeps each file under its path relative to the folder.
 */
class BackupTest {

	@Test
	void compressPathKeepsSameNamedFilesInSubfolders(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.createDirectories(src.resolve("a"));
		Files.createDirectories(src.resolve("b"));
		Files.writeString(src.resolve("a/x.txt"), "first");
		Files.writeString(src.resolve("b/x.txt"), "second");
		Path archive = dir.resolve("out.tar.gz");

		Backup.compressPath(src.toString(), archive.toString());

		// Names go into a set, so two entries stored under one flat name would collapse to a
		// single element and the assertion would fail.
		Set<String> names = new TreeSet<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archive.toFile())))) {
			TarArchiveEntry entry;
			while ((entry = tar.getNextTarEntry()) != null) {
				names.add(entry.getName());
			}
		}
		// Entry names carry no "src/" prefix, only the path inside the compressed folder.
		assertEquals(Set.of("a/x.txt", "b/x.txt"), names);
	}
}
