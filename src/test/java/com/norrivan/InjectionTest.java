/*
 * Tests Injection, which unpacks the data.zip asset into the app's data directory, writes a tas
 * marker file once unpacking succeeds, then starts the game activity in a new task and finishes.
 * Each test goes through run(), which waits for the copy thread and drains the main looper before
 * checking that launch. The tests cover a first run, failed unpacks that leave no marker, and a
 * later run that finds the marker and unpacks nothing.
 */
package com.norrivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InjectionTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The directory two levels above the files directory, joined with the package name; the tests
	 * expect the unpacked entries and the tas marker here.
	 */
	private final File target = new File(context.getFilesDir().getParentFile().getParent(),
			context.getPackageName());

	private Injection run() throws InterruptedException {
		Injection injection = Robolectric.buildActivity(Injection.class).create().get();
		// copyData is joined first so the unpack has ended; idle() then runs main-looper work
		// queued meanwhile, before the started intent is read.
		injection.copyData.join();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(injection).getNextStartedActivity();
		// Every run, whether the unpack succeeded, failed or was skipped, must start the game and
		// finish Injection.
		assertEquals("com.sysario.cn.GameActivity", started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(injection.isFinishing());
		return injection;
	}

	@Test
	public void firstRunUnpacksTheGameDataThenStartsTheGame() throws Exception {
		run();

		int entries = 0;
		try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("data.zip"))) {
			// Each archive entry must match the bytes of its file under target; entries counts
			// them so an empty archive cannot pass.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
				assertArrayEquals(entry.getName(), zip.readAllBytes(),
						Files.readAllBytes(new File(target, entry.getName()).toPath()));
			}
		}
		assertTrue(entries > 0);
		assertFalse(new File(target, "data.zip").exists());
		assertTrue(new File(target, "tas").exists());
	}

	@Test
	public void failedUnpackWritesNoMarkerSoTheNextRunRetries() throws Exception {
		// Directories placed where Injection writes, first data.zip and then the level1.txt entry,
		// make each unpack fail without a marker.
		new File(target, "data.zip").mkdirs();
		run();
		assertFalse(new File(target, "tas").exists());

		File entry = new File(target, "level1.txt");
		entry.mkdirs();
		run();
		assertFalse(new File(target, "tas").exists());

		// With the blocking directory gone, the third run unpacks level1.txt and writes the
		// marker, so a failed run is retried.
		entry.delete();
		run();
		assertTrue(new File(target, "level1.txt").isFile());
		assertTrue(new File(target, "tas").exists());
	}

	@Test
	public void laterRunSkipsUnpackingAndStartsTheGame() throws Exception {
		target.mkdirs();
		new File(target, "tas").createNewFile();

		run();

		// Only the pre-made tas file may remain, proving nothing was unpacked.
		assertEquals(1, target.list().length);
	}
}
