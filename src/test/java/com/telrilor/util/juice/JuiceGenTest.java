/*
 * Runs JuiceGen.main in the test's own process with standard output and error swapped for
 * in-memory buffers, then checks the printed text and the key lines it contains. The tests cover
 * default generation, the count and algorithm options, storing a key into a properties file that
 * already holds other entries, and the reporting of option errors. The run helper sets the err
 * field as a side effect, so err always holds the error output of the most recent call only.
 */
package com.telrilor.util.juice;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs JuiceGen as its command line does and reads what it prints.
 */
public class JuiceGenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String err;

	// runs JuiceGen.main, returning what it printed on standard output
	private String run (String... args) {
		// The real streams are saved first so the finally block can put them back even if main
		// throws; without that, every later test would print into a dead buffer.
		PrintStream out = System.out, errOut = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		System.setErr(new PrintStream(berr, true));
		try {
			JuiceGen.main(args);
		} finally {
			System.setOut(out);
			System.setErr(errOut);
		}
		// Read by reportsOptionErrors after run returns, since run itself returns only standard
		// output.
		err = berr.toString();
		return bout.toString();
	}

	// the keys printed after each "New secret key=" line
	private List<String> keys (String out) {
		List<String> keys = new ArrayList<String>();
		// The loop stops one short of the end so lines[i + 1] always exists; a marker on the last
		// line yields no key, and trim drops a trailing '\r' when the line separator is "\r\n".
		String[] lines = out.split("\n");
		for (int i = 0;  i < lines.length - 1;  i++)
			if (lines[i].startsWith("New secret key="))
				keys.add(lines[i + 1].trim());
		return keys;
	}

	@Test
	public void generatesKeys () {
		String out = run();
		assertTrue(out, out.contains("using DESede/ECB/NoPadding"));
		assertEquals(1, keys(out).size());
		// 48 hex digits are 24 key bytes, the triple DES key size; the AES key below is 32 digits,
		// or 16 bytes.
		assertEquals(48, keys(out).get(0).length());

		List<String> two = keys(run("-count", "2"));
		assertEquals(2, two.size());
		assertNotEquals(two.get(0), two.get(1));

		List<String> aes = keys(run("-alg", "AES"));
		assertEquals(1, aes.size());
		assertEquals(32, aes.get(0).length());
	}

	@Test
	public void storesKeyKeepingOtherEntries () throws Exception {
		File f = tmp.newFile("keys.properties");
		Properties p = new Properties();
		p.setProperty("other", "keep");
		try (FileOutputStream os = new FileOutputStream(f)) {
			p.store(os, null);
		}

		String out = run("-store", "-fn", f.getPath(), "-keynm", "app");
		assertTrue(out, out.contains("JuiceGen successful"));
		String key = keys(out).get(0);

		Properties stored = new Properties();
		try (FileInputStream is = new FileInputStream(f)) {
			stored.load(is);
		}
		assertEquals("keep", stored.getProperty("other"));
		// The stored value differs from the printed key, yet a Juice built from the file and the
		// key name is expected to encrypt exactly as one built from the printed key.
		assertNotEquals(key, stored.getProperty("app"));

		Juice fromFile = new Juice(Juice.DEFAULT_ALGORITHM_NAME, "app", f.getPath());
		assertEquals(new Juice(Juice.DEFAULT_ALGORITHM_NAME, key).encrypt("secret"), fromFile.encrypt("secret"));

		try {
			new Juice(Juice.DEFAULT_ALGORITHM_NAME, "missing", f.getPath());
			fail("missing key name accepted");
		} catch (KeyException e) {
		}

		File bad = tmp.newFile("bad.properties");
		// The text holds a backslash-u escape followed by non-hex letters, which Properties.load
		// rejects, so the store must fail and leave the file byte for byte as written.
		Files.write(bad.toPath(), "other=keep\nbroken=\\uZZZZ\n".getBytes());
		out = run("-store", "-fn", bad.getPath(), "-keynm", "app");
		assertFalse(out, out.contains("JuiceGen successful"));
		assertEquals("other=keep\nbroken=\\uZZZZ\n", new String(Files.readAllBytes(bad.toPath())));
	}

	@Test
	public void reportsOptionErrors () {
		// With -store but neither -fn nor -keynm, a message is expected and no success line.
		String out = run("-store");
		assertTrue(out, out.contains("File name and key name must be specified to store a generated key"));
		assertFalse(out.contains("JuiceGen successful"));

		out = run("-bogus");
		assertTrue(out, out.contains("Unrecognized option: '-bogus'"));
		// An unrecognized option is expected to print usage on standard error and to stop before
		// any key is generated.
		assertTrue(err, err.contains("Usage:"));
		assertFalse(out.contains("Generating"));
	}
}
