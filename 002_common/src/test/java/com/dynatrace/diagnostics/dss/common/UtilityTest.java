/*
 * Covers the shared utility methods against real files in a temporary folder. The tests cover
 * stream and zip copying, the test for stored symbol file names, background delete and rename,
 * property loading, usable space, decoding text read in chunks, and releasing files when a copy
 * fails. The failure test relies on the Linux paths /dev/full and /proc/self/fd.
 */
package com.dynatrace.diagnostics.dss.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesPlainStreamAndFirstUsableZipEntry() throws Exception {
		File plain = tmp.newFile();
		// copyInStreamToFile returns the number of bytes written, 5 for hello.
		assertEquals(5, Utility.copyInStreamToFile(new ByteArrayInputStream("hello".getBytes()), plain));
		assertEquals("hello", new String(Files.readAllBytes(plain.toPath())));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zos.write("manifest".getBytes());
			// The copy skips the META-INF entry and this zero-length entry and takes only the
			// first entry with content, the 3 bytes of mapping.txt; the later entry is ignored.
			zos.putNextEntry(new ZipEntry("empty.txt"));
			zos.putNextEntry(new ZipEntry("mapping.txt"));
			zos.write("abc".getBytes());
			zos.putNextEntry(new ZipEntry("other.txt"));
			zos.write("other entry".getBytes());
		}
		assertTrue(Utility.isZipFormat(new ByteArrayInputStream(zip.toByteArray())));
		File fromZip = tmp.newFile();
		assertEquals(3, Utility.copyZipInStreamToFile(new ByteArrayInputStream(zip.toByteArray()), fromZip));
		assertEquals("abc", new String(Files.readAllBytes(fromZip.toPath())));
		// The two letters PK alone are too short to count as a zip.
		assertFalse(Utility.isZipFormat(new ByteArrayInputStream("PK".getBytes())));
	}

	@Test
	public void recognisesStoredSymbolFilesOnly() throws Exception {
		File dir = tmp.getRoot();
		// A stored name joins app name, OS and version with FILE_ATTR_SEP and must belong to a
		// regular file. So a directory with such a name is refused, as are a plain name and a name
		// with no file behind it.
		String name = "MyApp" + Constants.FILE_ATTR_SEP + Constants.Os.ANDROID + Constants.FILE_ATTR_SEP + "1";
		new FileOutputStream(new File(dir, name)).close();
		new FileOutputStream(new File(dir, "MyApp-1.txt")).close();
		new File(dir, "dir" + Constants.FILE_ATTR_SEP + Constants.Os.IOS).mkdir();
		assertTrue(Utility.mightBeSymFileItem(dir, name));
		assertFalse(Utility.mightBeSymFileItem(dir, "MyApp-1.txt"));
		assertFalse(Utility.mightBeSymFileItem(dir, "dir" + Constants.FILE_ATTR_SEP + Constants.Os.IOS));
		assertFalse(Utility.mightBeSymFileItem(dir, name + "x"));
	}

	@Test
	public void deletesAndRenamesInTheBackground() throws Exception {
		File gone = tmp.newFile();
		File from = tmp.newFile();
		File to = new File(tmp.getRoot(), "renamed");
		// A null target is refused at once with false, before anything is queued.
		assertFalse(Utility.queueFileToRename(from, null));
		assertTrue(Utility.queueFileToDelete(gone));
		assertTrue(Utility.queueFileToRename(from, to));
		// The queued work runs on another thread, so the test polls up to 100 times at 20 ms, two
		// seconds in all, until the delete and the rename show.
		for (int i = 0; i < 100 && (gone.exists() || !to.exists()); i++) {
			Thread.sleep(20);
		}
		assertFalse(gone.exists());
		assertTrue(to.isFile());
		assertFalse(from.exists());
	}

	@Test
	public void loadsPropertiesAndSpace() throws Exception {
		File props = tmp.newFile();
		Files.write(props.toPath(), "DSS_DATA_DIR=/data\n".getBytes());
		assertEquals("/data", Utility.loadProperty(props).getProperty(Constants.PROP_DSS_DATA_DIR));
		// A missing properties file gives null, not an empty Properties.
		assertNull(Utility.loadProperty(new File(tmp.getRoot(), "missing.properties")));
		assertTrue(Utility.getUsableSpace(tmp.getRoot()) > 0);
		// A null folder reports 0 bytes instead of throwing.
		assertEquals(0, Utility.getUsableSpace(null));
	}

	@Test
	public void decodesCharactersSplitAcrossChunks() throws Exception {
		// With UTF-8 as the default charset, each é takes two bytes, so the text is 4095 + 4 =
		// 4099 bytes. A 4096-byte chunk would then end in the middle of the first é, which the
		// decode must still join back together.
		byte[] text = (new String(new char[4095]).replace('\0', 'a') + "\u00e9\u00e9").getBytes();
		assertEquals(new String(text), Utility.copyInStreamBuffer(new ByteArrayInputStream(text)).toString());
	}

	@Test
	public void copyFailuresAreReportedAndReleaseTheFiles() throws Exception {
		try {
			// /dev/full opens but fails every write for lack of space, so the copy must throw an
			// IOException instead of returning a count.
			Utility.copyInStreamToFile(new ByteArrayInputStream("hello".getBytes()), new File("/dev/full"));
			fail("a full disk must fail the copy");
		} catch (IOException expected) {
		}
		File source = tmp.newFile();
		// Counts this process's open descriptors before and after a copy that fails on a folder
		// target; equal counts show that the copy closed its streams on failure.
		int open = new File("/proc/self/fd").list().length;
		try {
			Utility.copyFile(source.getPath(), tmp.getRoot().getPath());
			fail("a folder is no target");
		} catch (IOException expected) {
		}
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
