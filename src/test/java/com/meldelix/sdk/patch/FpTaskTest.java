/*
 * Tests FpTask, which patches a local file to match a fingerprint of a newer version: block size,
 * total length, then an Adler32 and an MD5 for each block. Blocks found anywhere in the old file
 * are copied into a scratch file, and only the rest are asked for through fetchRange as inclusive
 * byte ranges. Without a usable local file the whole file is fetched, and an unparseable
 * fingerprint ends in onFileFailed. The delegate records each call as a string and keeps a
 * snapshot of the scratch file.
 */
package com.meldelix.sdk.patch;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherConfiguration;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.FpTask;
import com.meldelix.sdk.patch.task.PatcherDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Adler32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FpTaskTest {
	/**
	 * Block size written into every fingerprint header these tests build.
	 */
	private static final int BLOCK = 16;
	private final List<String> mCalls = new ArrayList<String>();
	private byte[] mScratch;
	private final PatcherDelegate mDelegate = new PatcherDelegate() {
		// Snapshots the scratch file at the moment the ranges are requested, which is after the
		// copied blocks have been placed.
		public void fetchRange(PatcherFile file, ArrayList<PatcherRange> ranges, RandomAccessFile scratch) {
			for (PatcherRange r : ranges) {
				mCalls.add(r.getStart() + "-" + r.getEnd());
			}
			try {
				mScratch = new byte[(int) scratch.length()];
				scratch.seek(0);
				scratch.readFully(mScratch);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		public void fetch(String serverUrl, PatcherFile file) {
			mCalls.add("fetch " + serverUrl);
		}

		public void onFileFailed(PatcherFile file) {
			mCalls.add("failed");
		}
	};

	@Test
	public void blocksFoundInTheOldFileAreCopiedAndOnlyTheOthersAreAskedFor() throws Exception {
		// 4 * 16 + 5 = 69 bytes: four full blocks and a 5-byte tail, with block 3 made a copy of
		// block 1.
		byte[] fresh = random(1, 4 * BLOCK + 5);
		System.arraycopy(fresh, BLOCK, fresh, 3 * BLOCK, BLOCK);
		// The old file is 7 random bytes, block 2 at offset 7, 3 random bytes, then block 1 at
		// offset 26, so both blocks sit at offsets that are not multiples of 16.
		ByteArrayOutputStream old = new ByteArrayOutputStream();
		old.write(random(2, 7), 0, 7);
		old.write(fresh, 2 * BLOCK, BLOCK);
		old.write(random(3, 3), 0, 3);
		old.write(fresh, BLOCK, BLOCK);
		run(old.toByteArray(), fingerprint(fresh));

		// Blocks 1 and 2 come from the old file. Block 0, the 5-byte tail and block 3, whose bytes
		// equal block 1's, are requested. The list is sorted so that request order does not
		// matter.
		assertEquals(Arrays.asList("0-15", "48-63", "64-68"), sorted(mCalls));
		for (String range : mCalls) {
			int start = Integer.parseInt(range.split("-")[0]);
			int end = Integer.parseInt(range.split("-")[1]);
			// Ranges are inclusive, so each length is end - start + 1. Filling them from the fresh
			// bytes must rebuild the whole file, which proves the copied blocks landed at the
			// right offsets.
			System.arraycopy(fresh, start, mScratch, start, end - start + 1);
		}
		assertArrayEquals(fresh, mScratch);
	}

	@Test
	public void withoutAUsableLocalFileTheWholeFileIsFetched() throws Exception {
		byte[] fresh = random(4, 3 * BLOCK);
		run(null, fingerprint(fresh));
		// A missing file and a 15-byte file, shorter than one block, both lead to a fetch of the
		// whole file at base URL plus path.
		run(new byte[BLOCK - 1], fingerprint(fresh));
		assertEquals(Arrays.asList("fetch http://assets.example/art/hero.png", "fetch http://assets.example/art/hero.png"), mCalls);
	}

	@Test
	public void aFingerprintThatDoesNotParseFails() throws Exception {
		// The header declares block 16 and length 40, which means three entries of 20 bytes each,
		// but only two bytes follow.
		run(random(5, 3 * BLOCK), new byte[] {0, 0, 0, 16, 0, 0, 0, 40, 1, 2});
		assertEquals(Arrays.asList("failed"), mCalls);
	}

	private void run(byte[] old, byte[] fingerprint) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File local = new File(dir, "art/hero.png");
		local.getParentFile().mkdirs();
		// Each run removes the previous local and scratch files, so every run starts with only the
		// old content given.
		local.delete();
		new File(dir, "art/hero.png" + PatcherFile.SCRATCH_EXT).delete();
		if (old != null) {
			Files.write(local.toPath(), old);
		}
		PatcherConfiguration config = new PatcherConfiguration("http://assets.example/toc", "http://assets.example/", "");
		new FpTask(fingerprint, new PatcherFile(config, "art/hero.png", false), new FileAccess(RuntimeEnvironment.getApplication()), mDelegate).run();
	}

	/**
	 * Layout: block size, file length, then for each block a 4-byte Adler32 and a 16-byte MD5; the
	 * last block may be shorter.
	 */
	private static byte[] fingerprint(byte[] file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(BLOCK);
		out.writeInt(file.length);
		for (int start = 0; start < file.length; start += BLOCK) {
			int length = Math.min(BLOCK, file.length - start);
			out.writeInt(adler(file, start, length));
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(file, start, length);
			out.write(md5.digest());
		}
		return bytes.toByteArray();
	}

	private static int adler(byte[] data, int start, int length) {
		Adler32 adler = new Adler32();
		adler.update(data, start, length);
		// The Adler32 value fits in 32 bits, and the cast keeps those bits for writeInt.
		return (int) adler.getValue();
	}

	/**
	 * A fixed seed makes each test's bytes the same on every run.
	 */
	private static byte[] random(long seed, int n) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		copy.sort(null);
		return copy;
	}
}
