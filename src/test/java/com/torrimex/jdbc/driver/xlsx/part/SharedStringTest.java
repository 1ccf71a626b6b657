/*
 * Runs the pool's jobs on workbooks that each test builds as a small zip: read a pool and look up
 * values, add values, write the pool back and read it again; then the error paths they rest on.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrimex.jdbc.driver.xls.xls.XlsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests exercise the pool only through SharedStringReader, addValue, getValue, the counts and
 * write, on a new zip that workbook builds for each test in the rule's folder, so no test sees
 * another's writes. POOL is the shared fixture; its stored count of 5 differs from its three si
 * elements, which lets the tests tell count from uniqueCount. The entry helper reads a part back
 * as UTF-8 text to check what write produced.
 */
public class SharedStringTest {

	private static final String WORKBOOK_PATH = "xl/workbook.xml";
	private static final String WORKBOOK = "<workbook><sheets><sheet name=\"Sheet1\"/></sheets></workbook>";
	/**
	 * The second si holds runs b and c plus a phonetic rPh run whose t text x the reader skips, so
	 * index 1 reads as "bc" and is marked rich text.
	 */
	private static final String POOL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
			+ "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\"5\" uniqueCount=\"3\">"
			+ "<si><t>a</t></si>"
			+ "<si><r><t>b</t></r><r><rPr><b/></rPr><t>c</t></r><rPh sb=\"0\" eb=\"1\"><t>x</t></rPh></si>"
			+ "<si><t>d</t></si></sst>";

	/**
	 * JUnit makes a new folder for each test and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readLooksUpValuesByIndex() throws Exception {
		final SharedString pool = SharedStringReader.read(new XlsFileHelper(workbook(POOL)));
		// Count is taken from the root's count attribute, not from the three si elements.
		assertEquals(5, pool.getCount());
		assertEquals(3, pool.getUniqueCount());
		assertEquals("a", pool.getValue(0));
		assertEquals("bc", pool.getValue(1));
		assertEquals("d", pool.getValue(2));
		// The rich-text entry is not reused for the same plain string.
		assertEquals(3, pool.addValue("bc"));

		// Without a count attribute, count is the number of si elements.
		final SharedString uncounted = SharedStringReader.read(new XlsFileHelper(workbook("<sst><si><t>a</t></si></sst>")));
		assertEquals(1, uncounted.getCount());
	}

	@Test
	public void addReusesKnownValuesAndAppendsNewOnes() throws Exception {
		final SharedString pool = SharedStringReader.read(new XlsFileHelper(workbook(POOL)));
		// A known value returns its existing index and still raises count by one, from 5 to 6,
		// while uniqueCount stays 3.
		assertEquals(0, pool.addValue("a"));
		assertEquals(6, pool.getCount());
		assertEquals(3, pool.getUniqueCount());
		assertEquals(3, pool.addValue("e"));
		assertEquals(3, pool.addValue("e"));
		// Each addValue call adds one to count, so three calls give 5 + 3 = 8; only "e" is a new
		// value, so uniqueCount goes from 3 to 4.
		assertEquals(8, pool.getCount());
		assertEquals(4, pool.getUniqueCount());
		assertEquals("e", pool.getValue(3));
	}

	@Test
	public void writeAppendsNewEntriesToTheStoredPart() throws Exception {
		final File file = workbook(POOL);
		final XlsFileHelper fileHelper = new XlsFileHelper(file);
		final SharedString pool = SharedStringReader.read(fileHelper);
		pool.addValue("a");
		pool.addValue(" e ");
		pool.write(fileHelper);
		pool.addValue("f");
		pool.write(fileHelper);

		final SharedString reread = SharedStringReader.read(fileHelper);
		// 5 stored, plus the three adds of "a", " e " and "f", gives 8.
		assertEquals(8, reread.getCount());
		// One entry per value: the second write appended only "f".
		assertEquals(5, reread.getUniqueCount());
		assertEquals("a", reread.getValue(0));
		assertEquals("bc", reread.getValue(1));
		assertEquals("d", reread.getValue(2));
		// The leading and trailing spaces of " e " come back unchanged after the round trip.
		assertEquals(" e ", reread.getValue(3));
		assertEquals("f", reread.getValue(4));
		// The workbook part is copied byte for byte when the shared string part is rewritten.
		assertEquals(WORKBOOK, entry(fileHelper, WORKBOOK_PATH));
	}

	@Test
	public void workbookWithoutThePartStartsEmptyAndIsWrittenWhole() throws Exception {
		final XlsFileHelper fileHelper = new XlsFileHelper(workbook(null));
		final SharedString pool = SharedStringReader.read(fileHelper);
		assertEquals(0, pool.getCount());
		assertEquals(0, pool.getUniqueCount());
		// An index past the end gives null rather than an exception.
		assertNull(pool.getValue(0));
		pool.addValue("x");
		pool.addValue("y");
		pool.write(fileHelper);

		final SharedString reread = SharedStringReader.read(fileHelper);
		assertEquals(2, reread.getCount());
		assertEquals(2, reread.getUniqueCount());
		assertEquals("x", reread.getValue(0));
		assertEquals("y", reread.getValue(1));
		assertTrue(entry(fileHelper, "xl/sharedStrings.xml")
				.contains("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""));
	}

	@Test
	public void writeIntoMissingWorkbookThrows() throws Exception {
		final File file = workbook(POOL);
		final XlsFileHelper fileHelper = new XlsFileHelper(file);
		final SharedString pool = SharedStringReader.read(fileHelper);
		pool.addValue("e");
		// Write has to open the workbook again, so with the file gone it fails, and the failure is
		// expected as XlsException.
		file.delete();
		try {
			pool.write(fileHelper);
			fail("write into a missing workbook");
		} catch (XlsException expected) {
		}
	}

	/**
	 * Builds a workbook zip with a workbook part and, unless sharedStrings is null, a shared string
	 * part.
	 */
	private File workbook(String sharedStrings) throws Exception {
		// Each call gets its own folder, so the fixed name book.xlsx never collides.
		final File file = new File(folder.newFolder(), "book.xlsx");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(WORKBOOK_PATH));
			out.write(WORKBOOK.getBytes(StandardCharsets.UTF_8));
			// Passing null leaves the part out, which is the case where the reader returns an
			// empty pool.
			if (sharedStrings != null) {
				out.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
				out.write(sharedStrings.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static String entry(XlsFileHelper fileHelper, String path) throws Exception {
		final ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = fileHelper.getInputStreamFromZipStream(path)) {
			final byte[] buffer = new byte[8192];
			// The zip stream reports end of data at the end of the current entry, so only this
			// entry's bytes are collected.
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				content.write(buffer, 0, read);
			}
		}
		return new String(content.toByteArray(), StandardCharsets.UTF_8);
	}
}
