/*
 * A temp file that release moves into a run's history directory instead of deleting, after which
 * toFile and length refer to the moved file.
 */
package com.veldeza.marketplace.file.storage;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class HistoryDriverFile implements DriverFile {
	private Path path;
	private Path destinationOnRelease;
	private boolean released;

	public HistoryDriverFile(Path tempFile, Path destinationOnRelease) {
		this.path = tempFile;
		Preconditions.checkNotNull(destinationOnRelease);
		this.destinationOnRelease = destinationOnRelease;
		this.released = false;
	}

	@Override
	public File toFile() {
		return path.toFile();
	}

	@Override
	public void release() {
		// Once a move has succeeded, further release calls do nothing.
		if (this.released) {
			return;
		}

		try {
			Files.createDirectories(this.destinationOnRelease);
		} catch (IOException ioe) {
			throw new RuntimeException("Unable to create directory " + this.destinationOnRelease, ioe);
		}

		Path to = this.destinationOnRelease.resolve(this.path.getFileName());

		try {
			// released is set only after a successful move, so a failed release can be retried;
			// Files.move without options fails if that file name already exists in the target.
			this.path = Files.move(this.path, to);
			this.released = true;
		} catch (IOException ioe) {
			throw new RuntimeException("Unable to move temp file " + this.path + " to " + to, ioe);
		}

	}

	@Override
	public long length() {
		return this.path.toFile().length();
	}
	@Override
	public void disableDeletion() {
		//no-op, the file is moved on release and never deleted
	}
}
