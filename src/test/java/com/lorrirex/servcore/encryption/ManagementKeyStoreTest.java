/*
 * Exercises ManagementKeyStore on a new key store file for each test, covering keys stored under a
 * key password, their opening, replacement and deletion, store password changes, key check values,
 * the listing and the access password file. reopen reads the file into a second instance, so
 * checks made on it show what was saved rather than what is held in memory. A key made by
 * createKey stays opened in its own instance, while a reopened instance sees it locked until
 * openKey.
 */
package com.lorrirex.servcore.encryption;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementKeyStoreTest {

	/**
	 * KEY repeats its first 8 bytes at the end, so it is the 16-byte key 0123456789ABCDEF
	 * FEDCBA9876543210 used as K1 K2 K1; KEY2 swaps those two halves.
	 */
	static final byte[] KEY = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
	static final byte[] KEY2 = HexFormat.of().parseHex("FEDCBA98765432100123456789ABCDEFFEDCBA9876543210");
	static final byte[] STORE_PASS = "storePass".getBytes();
	static final byte[] KEY_PASS = "keyPass".getBytes();

	@TempDir
	File dir;
	String path;
	ManagementKeyStore mks;

	/**
	 * A new key store at path, opened, with KEY stored under "work"
	 */
	static ManagementKeyStore createStoreWithKey(String path) throws Exception {
		// Shared with EncryptPINTest, which then loads the same file through its own EncryptPIN.
		ManagementKeyStore.createKeyStore(path, STORE_PASS);
		ManagementKeyStore mks = new ManagementKeyStore(path, STORE_PASS);
		mks.open();
		mks.createKey("work", KEY, KEY_PASS);
		return mks;
	}

	@BeforeEach
	void createStore() throws Exception {
		path = new File(dir, "keys.jceks").getPath();
		mks = createStoreWithKey(path);
	}

	/**
	 * Throws when storePass does not match the password the file was last saved with.
	 */
	ManagementKeyStore reopen(byte[] storePass) throws Exception {
		ManagementKeyStore other = new ManagementKeyStore(path, storePass);
		other.open();
		return other;
	}

	@Test
	void openRefusesWrongStorePassword() throws Exception {
		assertNotNull(new EncryptPIN(path, STORE_PASS));
		assertThrows(Exception.class, () -> reopen("wrong".getBytes()));
	}

	@Test
	void createdKeyStaysOpened() throws Exception {
		assertTrue(mks.existAlias("work"));
		assertFalse(mks.isLocked("work"));
		assertFalse(mks.existAlias("other"));
		//a rejected key leaves the stored keys in the file
		assertThrows(Exception.class, () -> mks.createKey("other", new byte[0], KEY_PASS));
		assertTrue(reopen(STORE_PASS).existAlias("work"));
	}

	@Test
	void openKeyReadsStoredKey() throws Exception {
		ManagementKeyStore other = reopen(STORE_PASS);
		// A reopened instance holds work locked: getKey fails until openKey succeeds, and a wrong
		// password or an unknown alias throws.
		assertTrue(other.isLocked("work"));
		assertThrows(Exception.class, () -> other.getKey("work"));
		assertThrows(Exception.class, () -> other.openKey("work", "wrong".getBytes()));
		assertThrows(Exception.class, () -> other.openKey("none", KEY_PASS));

		other.openKey("work", KEY_PASS);
		assertFalse(other.isLocked("work"));
		assertArrayEquals(KEY, other.getKey("work"));
		// getKeyDetail reports the alias, algorithm, key bytes and lock state of an opened key.
		ManagementKeyStore.Keys detail = other.getKeyDetail("work");
		assertEquals("work", detail.getAlias());
		assertEquals("DESede", detail.getAlgorithm());
		assertArrayEquals(KEY, detail.getKey());
		assertFalse(detail.getLocked());
	}

	@Test
	void replaceKeyWithAndWithoutNewPassword() throws Exception {
		mks.replaceKey("work", KEY2, "newKeyPass".getBytes());
		ManagementKeyStore other = reopen(STORE_PASS);
		other.openKey("work", "newKeyPass".getBytes());
		assertArrayEquals(KEY2, other.getKey("work"));

		// Without a new password the earlier key password stays in force, so newKeyPass still
		// opens the key.
		mks.replaceKey("work", KEY);
		other = reopen(STORE_PASS);
		other.openKey("work", "newKeyPass".getBytes());
		assertArrayEquals(KEY, other.getKey("work"));

		// A rejected replacement keeps work in the file.
		assertThrows(Exception.class, () -> mks.replaceKey("work", new byte[0], KEY_PASS));
		assertTrue(reopen(STORE_PASS).existAlias("work"));
	}

	@Test
	void deleteKeyRemovesItFromFile() throws Exception {
		// Deletion reaches the file, not only this instance.
		mks.deleteKey("work");
		assertFalse(mks.existAlias("work"));
		assertFalse(reopen(STORE_PASS).existAlias("work"));
	}

	@Test
	void lockedKeyIsNeitherReplacedNorDeleted() throws Exception {
		ManagementKeyStore other = reopen(STORE_PASS);
		// Locked keys refuse replace, delete and detail with exceptions, but getKCV answers with
		// an empty string.
		assertThrows(Exception.class, () -> other.replaceKey("work", KEY2, KEY_PASS));
		assertThrows(Exception.class, () -> other.deleteKey("work"));
		assertThrows(Exception.class, () -> other.getKeyDetail("work"));
		assertEquals("", other.getKCV("work"));
	}

	@Test
	void replaceKeyStorePasswordKeepsNewPasswordForLaterWrites() throws Exception {
		// The old store password must match, or the change is refused.
		assertThrows(Exception.class, () -> mks.replaceKeyStorePassword("wrong".getBytes(), "second".getBytes()));

		mks.replaceKeyStorePassword(STORE_PASS, "second".getBytes());
		// Later writes save the file under the new password.
		mks.createKey("other", KEY2, KEY_PASS);
		assertTrue(reopen("second".getBytes()).existAlias("other"));
		mks.deleteKey("other");
		assertFalse(reopen("second".getBytes()).existAlias("other"));
		mks.replaceKeyStorePassword("second".getBytes(), "third".getBytes());
		assertTrue(reopen("third".getBytes()).existAlias("work"));
		assertThrows(Exception.class, () -> reopen(STORE_PASS));
	}

	@Test
	void keyCheckValue() throws Exception {
		// The stored key and its raw bytes give the same six hex digits.
		assertEquals("08D7B4", mks.getKCV("work"));
		assertEquals("08D7B4", mks.computeKCV(KEY));
		//a key of more than 32 bytes: its last 16 bytes, used as K1 K2 K1
		assertEquals("08D7B4", mks.computeKCV(HexFormat.of().parseHex("00".repeat(32) + "0123456789ABCDEFFEDCBA9876543210")));
	}

	@Test
	void listingShowsFileProviderTypeAndKeys() throws Exception {
		String listing = mks.toString();
		// Labels are checked as the listing prints them, Tipo included.
		assertTrue(listing.contains("KeyStore File: " + path));
		assertTrue(listing.contains("provider: SunJCE"));
		assertTrue(listing.contains("Tipo: jceks"));
		assertTrue(listing.contains("Key: work Last Change Date: "));
	}

	@Test
	void accessPasswordFileRoundTrip() throws Exception {
		String file = new File(dir, "access.bin").getPath();
		ManagementKeyStore.createAccessPasswordFile(file, KEY, STORE_PASS);
		// The written file does not hold the password text as it is.
		assertNotEquals("storePass", new String(java.nio.file.Files.readAllBytes(new File(file).toPath())));
		assertArrayEquals(STORE_PASS, ManagementKeyStore.getAccessPasswordFromFile(file, KEY));
	}
}
