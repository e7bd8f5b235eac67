package com.melnodor.liveview.server.util;

import static com.melnodor.liveview.client.internal.Util.declassifyURI;
import static com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider.DATA_POLICY.getPolicyFromValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider.DATA_POLICY;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Job 14's helpers and the rules of issue 5 that carry logic. */
class HelpersTest {
	@Test
	void sharedLockIsOneObjectPerName() {
		new DTMarket(1, -1, false);
		ResourceUtilityLock lock = Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("loader"));
		assertEquals("loader", lock.lockName);
		assertSame(lock, Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("loader")));
		assertNotSame(lock, Dtm.run(() -> DTMUtil.lockResourceLoaderInSharedMemory("other")));
	}

	@Test
	void decryptIfNeededKeepsWhatCannotBeDecrypted() {
		assertEquals("secret", Util.decryptIfNeeded("secret"));
		assertEquals("ENC(x1y2)", Util.decryptIfNeeded("ENC(x1y2)"));
	}

	@Test
	void utilMainPrintsTheTupleAndItsJsonLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Util.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.startsWith("intVal=37,stringVal=theString,timeVal="), printed);
		// then the JSON line: empty, as the first commit's writer is never given the tuple
		assertTrue(printed.lines().count() >= 2, printed);
	}

	@Test
	void declassifyUriHidesOnlyCredentials() {
		assertEquals("lv://user:****@h:1", declassifyURI("lv://user:secret@h:1"));
		assertEquals("lvs://****@h:1/x", declassifyURI("lvs://token@h:1/x"));
		assertEquals("lv://h:1/a@b", declassifyURI("lv://h:1/a@b"));
		assertNull(declassifyURI(null));
	}

	@Test
	void dataPolicyFromValue() {
		assertEquals(DATA_POLICY.SKIP, getPolicyFromValue(null));
		assertEquals(DATA_POLICY.SKIP, getPolicyFromValue(" "));
		assertEquals(DATA_POLICY.OVERRIDE, getPolicyFromValue(" override "));
		assertEquals(DATA_POLICY.ABORT, getPolicyFromValue("Abort"));
		assertThrows(IllegalArgumentException.class, () -> getPolicyFromValue("drop"));
	}
}
