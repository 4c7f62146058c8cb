/*
 * Runs LoggerObject's writer thread against files in a temporary folder and polls them for the
 * expected text. It covers the level filter, the line format, restarting after a stop, switching
 * to a renamed file and shrinking a file that is too big.
 */
package com.gartalin.library.java.log;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerObjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls up to 500 times, 10 ms apart, which is about five seconds. A missing file is read as
	 * empty, and the whole contents are returned once text appears.
	 */
	private static String waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 500; i++) {
			String s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
			if (s.contains(text)) return s;
			Thread.sleep(10);
		}
		throw new AssertionError(f + " never got " + text);
	}

	@Test(timeout = 10000)
	public void writesOnlyMessagesWithinLevel() throws Exception {
		File f = new File(tmp.getRoot(), "app.log");
		LoggerObject log = new LoggerObject(f.getPath());
		log.SetMaximumLevel("warning");
		log.StartWritingThread();
		log.LogMessage("chatty", LoggerObject.LOGLEVEL.INFO);
		log.LogMessage("  disk full  ", LoggerObject.LOGLEVEL.ERROR);
		String s = waitFor(f, "ERROR: disk full\n");
		// Matching the whole file also shows that the INFO message was dropped and that the
		// message was trimmed.
		assertTrue(s.matches("\\d{4}/\\d\\d/\\d\\d [A-Z]{3} \\d\\d:\\d\\d:\\d\\d ERROR: disk full\n"));
		log.StopWritingThread();
	}

	@Test(timeout = 10000)
	public void restartsAfterStopAndFollowsRename() throws Exception {
		File first = new File(tmp.getRoot(), "first.log");
		File second = new File(tmp.getRoot(), "second.log");
		LoggerObject log = new LoggerObject(first.getPath());
		log.StartWritingThread();
		log.LogMessage("one", LoggerObject.LOGLEVEL.ERROR);
		waitFor(first, "one");
		log.StopWritingThread();
		Thread.sleep(100); // the stopped writer has surely ended by now
		log.StartWritingThread();
		log.LogMessage("two", LoggerObject.LOGLEVEL.ERROR);
		waitFor(first, "two");
		// After SetLogName only the new file gets messages, as the check on first below confirms.
		log.SetLogName(second.getPath());
		log.LogMessage("three", LoggerObject.LOGLEVEL.ERROR);
		waitFor(second, "three");
		assertFalse(new String(Files.readAllBytes(first.toPath())).contains("three"));
		log.StopWritingThread();
	}

	@Test(timeout = 10000)
	public void shrinksFileOverMaximum() throws Exception {
		File f = tmp.newFile("big.log");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// This is 100 bytes over the 2,000,000 maximum set below.
			raf.setLength(2000100);
		}
		LoggerObject log = new LoggerObject(f.getPath());
		log.SetMaxFileSize(2000000);
		log.StartWritingThread();
		log.LogMessage("more", LoggerObject.LOGLEVEL.ERROR);
		// The file is expected to settle at 1,800,000 bytes, which is 90% of the maximum.
		for (int i = 0; i < 500 && f.length() != 1800000; i++) Thread.sleep(10);
		assertEquals(1800000, f.length());
		log.StopWritingThread();
	}
}
