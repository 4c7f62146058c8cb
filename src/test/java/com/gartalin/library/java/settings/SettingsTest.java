/*
 * Tests SettingsFileObject through a Prefs subclass that holds one setting of each type, with port
 * nested in a net container. It covers saving and loading, the Update merge by date, background
 * saving of changes, encryption and the directory watcher. Errors go to a shared list that each
 * test checks; the list is synchronized because the change saving and the watcher report from
 * other threads.
 */
package com.gartalin.library.java.settings;

import static org.junit.Assert.*;

import com.gartalin.library.java.datetime.DateTimeObject;
import com.gartalin.library.java.exceptions.FSIException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

	private class Prefs extends SettingsFileObject {
		Prefs(File f, String password, DateTimeObject date) {
			// The file's root element is prefs, and a null password leaves values unencrypted.
			super(f.getPath(), "prefs", errors::add, password, "initvect");
			IntegerSettingObject port = new IntegerSettingObject("port", 8080, date);
			port.SetXMLContainerName("net");
			AddSettings(port, new StringSettingObject("host", "a<b", date), new BooleanSettingObject("debug", false, date),
					new DoubleSettingObject("ratio", 0.5, date), new LongSettingObject("big", 1L << 40, date));
		}

		Object get(String name) {
			return GetSetting(name).GetValue();
		}
	}

	/**
	 * Wraps the given XML in a prefs root so a test can start from a hand-made file.
	 */
	private File file(String xml) throws Exception {
		File f = new File(tmp.getRoot(), "prefs.xml");
		Files.write(f.toPath(), ("<prefs>" + xml + "</prefs>").getBytes());
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void savesLoadsAndReloadsAfterOutsideEdit() throws Exception {
		File f = new File(tmp.getRoot(), "prefs.xml");
		Prefs a = new Prefs(f, null, new DateTimeObject());
		String[] values = { "port", "9000", "host", "x & y", "debug", "true", "ratio", "2.5", "big", "42" };
		for (int i = 0; i < values.length; i += 2) a.GetSetting(values[i]).SetValueFromString(values[i + 1]);
		a.WriteToFile(true);
		// Each value is written with a 12-digit date and an encrypted flag, and port sits inside
		// its net container.
		assertTrue(read(f).matches("(?s).*<net><port date=\"\\d{12}\" encrypted=\"false\">9000</port></net>.*"));

		Prefs b = new Prefs(f, null, new DateTimeObject());
		b.ReadFromFile(true);
		// "x & y" coming back intact shows that the ampersand was escaped on write.
		for (int i = 0; i < values.length; i += 2) assertEquals(values[i + 1], b.GetSetting(values[i]).GetValueAsString());

		// A second ReadFromFile picks up an edit made outside the object.
		Files.write(f.toPath(), read(f).replace(">9000<", ">9100<").getBytes());
		b.ReadFromFile(true);
		assertEquals(9100, b.get("port"));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void updateKeepsTheNewerValueEachWay() throws Exception {
		// port and ratio are dated 2099, so they are newer than the local values, and host, dated
		// 2020, is older.
		File f = file("<net><port date=\"209901010000\">5555</port></net><host date=\"202001010000\">old</host>"
				+ "<ratio date=\"209901010000\">abc</ratio>");
		Prefs p = new Prefs(f, null, new DateTimeObject());
		p.Update(true);
		assertEquals(5555, p.get("port"));
		assertEquals("a<b", p.get("host"));
		// "abc" is not a double, so ratio keeps 0.5 and one "Invalid Value" error is reported.
		assertEquals(0.5, p.get("ratio"));
		assertEquals(1, errors.size());
		assertEquals("Invalid Value", ((FSIException) errors.get(0)).GetTitle());

		Prefs q = new Prefs(f, null, new DateTimeObject());
		q.ReadFromFile(true);
		// Reading the file back shows that Update also wrote out the local value that won (host)
		// and the value the file lacked (big).
		assertEquals(5555, q.get("port"));
		assertEquals("a<b", q.get("host"));
		assertEquals(1L << 40, q.get("big"));

		errors.clear();
		// Settings with a null date lose to the file's value even though that value is dated 2020.
		Prefs undated = new Prefs(file("<net><port date=\"202001010000\">7777</port></net>"), null, null);
		undated.Update(true);
		assertEquals(7777, undated.get("port"));
		assertTrue(errors.isEmpty());
	}

	@Test(timeout = 10000)
	public void localChangeIsSavedOverOlderFileValue() throws Exception {
		File f = file("<net><port date=\"202001010000\">8080</port></net>");
		Prefs p = new Prefs(f, null, new DateTimeObject());
		p.StartUpdatingOnChanges();
		// The local change is newer than the 2020 value in the file, so it is saved over the
		// file's value instead of being replaced by it.
		p.GetSetting("port").SetValueFromString("1234");
		while (!read(f).contains(">1234<")) Thread.sleep(10);
		assertEquals(1234, p.get("port"));
	}

	@Test(timeout = 10000)
	public void changesAreSavedAfterAFailedWrite() throws Exception {
		File dir = new File(tmp.getRoot(), "later");
		File f = new File(dir, "prefs.xml");
		Prefs p = new Prefs(f, null, new DateTimeObject());
		p.StartUpdatingOnChanges();
		// The directory does not exist yet, so this write fails with one reported error; the later
		// change must still reach the file once the directory is made.
		p.WriteToFile(true);
		assertEquals(1, errors.size());
		assertTrue(dir.mkdir());
		p.GetSetting("port").SetValueFromString("1234");
		while (!f.exists() || !read(f).contains(">1234<")) Thread.sleep(10);
	}

	@Test
	public void encryptedValuesRoundTrip() throws Exception {
		File f = new File(tmp.getRoot(), "prefs.xml");
		Prefs a = new Prefs(f, "passwordpassword", new DateTimeObject());
		a.GetSetting("host").SetValueFromString("secret host");
		a.WriteToFile(true);
		assertTrue(read(f).contains("encrypted=\"true\""));
		// The value's text does not appear in the file.
		assertFalse(read(f).contains("secret"));
		Prefs b = new Prefs(f, "passwordpassword", new DateTimeObject());
		b.ReadFromFile(true);
		assertEquals("secret host", b.get("host"));
	}

	@Test
	public void settingsDifferByEveryAttribute() {
		StringSettingObject id = new StringSettingObject("item", "1", null);
		id.AddXMLAttribute("id", "1");
		StringSettingObject kind = new StringSettingObject("item", "2", null);
		kind.AddXMLAttribute("kind", "x");
		StringSettingObject sameId = new StringSettingObject("item", "3", null);
		sameId.AddXMLAttribute("id", "1");
		// Settings with the same name are equal only when their attributes match; the values 1 and
		// 3 do not count.
		assertNotEquals(id, kind);
		assertEquals(id, sameId);
	}

	@Test(timeout = 10000)
	public void watcherReloadsTheEditedFileAmongSeveral() throws Exception {
		File fa = new File(tmp.getRoot(), "a.xml");
		File fb = new File(tmp.getRoot(), "b.xml");
		Prefs a = new Prefs(fa, null, new DateTimeObject());
		Prefs b = new Prefs(fb, null, new DateTimeObject());
		a.WriteToFile(true);
		b.WriteToFile(true);
		SettingsFilesWatcherObject watcher = new SettingsFilesWatcherObject(tmp.getRoot().toPath(), errors::add);
		watcher.AddFileToWatchFor(a);
		watcher.AddFileToWatchFor(b);
		watcher.StartWatching();
		try {
			// Touching b keeps the watcher busy, so the edit and touch of a pile up into one event.
			assertTrue(fb.setLastModified(fb.lastModified() - 60000));
			Thread.sleep(50);
			Files.write(fa.toPath(), read(fa).replace(">8080<", ">9090<").getBytes());
			// Setting the time back 60 s after the edit makes a's modification time earlier than
			// its last write, yet the reload is still expected.
			assertTrue(fa.setLastModified(fa.lastModified() - 60000));
			while (!a.get("port").equals(9090)) Thread.sleep(10);
		} finally {
			// Stopping in finally ends the watcher even when an assertion fails.
			watcher.StopWatching();
		}
		assertTrue(errors.isEmpty());
	}
}
