/*
 * Checks three helpers directly. It checks that the shared lock from DTMUtil, taken inside
 * Dtm.run, is one object per name. It checks that Util.decryptIfNeeded returns input it does not
 * decrypt unchanged. It checks what Util.main writes to standard output, by capturing that output
 * in a buffer.
 */
package com.melnodor.liveview.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Helpers that callers use directly: the shared lock by name, decryptIfNeeded and Util.main's printout. */
class HelpersTest {
	@Test
	void sharedLockIsOneObjectPerName() {
		new DTMarket(1, -1, false);
		// Asking again for "loader" must return the very same lock object, while "other" gets a
		// different one.
		ResourceUtilityLock lock = Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("loader"));
		assertEquals("loader", lock.lockName);
		assertSame(lock, Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("loader")));
		assertNotSame(lock, Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("other")));
	}

	@Test
	void decryptIfNeededKeepsWhatCannotBeDecrypted() {
		assertEquals("secret", Util.decryptIfNeeded("secret"));
		// The input comes back exactly as it was given.
		assertEquals("ENC(x1y2)", Util.decryptIfNeeded("ENC(x1y2)"));
	}

	@Test
	void utilMainPrintsTheTupleAndItsJsonLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is redirected to the buffer with auto-flush, and the finally block puts
		// it back even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Util.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// the tuple's line, then the JSON line: empty, as the writer is never given the tuple
		assertTrue(printed.matches("intVal=37,stringVal=theString,timeVal=\\d+\\R\\R"), printed);
	}
}
