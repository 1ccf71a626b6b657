/*
 * Gives access to the entries of an .xlsx workbook, which is a zip file. An entry is read as a
 * stream straight from the zip. An entry is replaced by collecting its new content in memory; save
 * then copies the workbook into a temporary file beside it, with that entry's content in place of
 * the stored one, and moves that file over the workbook. Until save, the workbook is not touched.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class XlsFileHelper {

	private final File file;

	public XlsFileHelper(File file) {
		this.file = file;
	}

	/**
	 * Opens the workbook and positions it on the given entry.
	 *
	 * @param path entry name inside the zip, for example {@code xl/sharedStrings.xml}
	 * @return a stream over that entry's content, whose close also closes the workbook file; or
	 *         {@code null} when the workbook has no such entry
	 */
	public InputStream getInputStreamFromZipStream(String path) throws IOException {
		final ZipInputStream zipStream = new ZipInputStream(new FileInputStream(file));
		try {
			for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
				if (path.equals(entry.getName())) {
					return zipStream;
				}
			}
		} catch (IOException e) {
			zipStream.close();
			throw e;
		}
		zipStream.close();
		return null;
	}

	public TemporaryOutputStream getEntryTemporaryOutputStream(String path) {
		return new TemporaryOutputStream(path);
	}

	/**
	 * Collects the new content of one entry; closing it without {@link #save()} discards that
	 * content.
	 */
	public class TemporaryOutputStream extends ByteArrayOutputStream {

		private final String path;

		private TemporaryOutputStream(String path) {
			this.path = path;
		}

		/**
		 * Rewrites the workbook with this entry's collected content. Every other entry is copied
		 * unchanged and in its order; the entry takes the place of the stored one, or is added at
		 * the end when the workbook had none.
		 */
		public void save() throws IOException {
			final File temporaryFile = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
			try {
				try (ZipInputStream in = new ZipInputStream(new FileInputStream(file));
						ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temporaryFile))) {
					boolean replaced = false;
					final byte[] buffer = new byte[8192];
					for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
						out.putNextEntry(new ZipEntry(entry.getName()));
						if (path.equals(entry.getName())) {
							writeTo(out);
							replaced = true;
						} else {
							for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
								out.write(buffer, 0, read);
							}
						}
						out.closeEntry();
					}
					if (!replaced) {
						out.putNextEntry(new ZipEntry(path));
						writeTo(out);
						out.closeEntry();
					}
				}
				Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// Left only when the move did not happen.
				temporaryFile.delete();
			}
		}
	}
}
