/*
 * Checks that scanFile sends JNI.onListRom only a folder's .smc and .zip files, with '+' written
 * as "_._._._", and an empty array for a missing folder.
 */
package snes.emulator;

import static org.junit.Assert.assertEquals;

import classic.snesemu.games.AppTest;
import classic.snesemu.games.JSNative;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileScanerTest extends AppTest {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	@Test
	public void scanListsTheRomsOnly() throws Exception {
		sd.newFile("a.smc");
		sd.newFile("b+c.zip");
		sd.newFile("notes.txt");
		JSNative.scanFile(sd.getRoot().getPath());
		JSNative.scanFile(sd.getRoot().getPath() + "/missing");
		List<String> lists = calls("JNI.onListRom");
		JSONArray roms = new JSONArray(lists.get(0));
		Set<String> found = new HashSet<String>();
		for (int i = 0; i < roms.length(); i++) {
			found.add(roms.getString(i));
		}
		// Compared as a set, since the scan order is not fixed.
		assertEquals(Set.of(sd.getRoot() + "/a.smc", sd.getRoot() + "/b_._._._c.zip"), found);
		assertEquals("[]", lists.get(1));
	}
}
