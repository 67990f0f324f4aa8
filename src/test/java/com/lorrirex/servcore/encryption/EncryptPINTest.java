/*
 * Checks EncryptPIN against a fresh key store for each test, built by ManagementKeyStoreTest so
 * that both classes share the same key and passwords under the alias work. Each EncryptPIN built
 * on that file holds work locked until generatePinBlock or getWorkingKey opens it with the key
 * password.
 */
package com.lorrirex.servcore.encryption;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptPINTest {

	static final String PAN = "4111111111111111";
	static final byte[] KEY = ManagementKeyStoreTest.KEY;
	static final byte[] STORE_PASS = ManagementKeyStoreTest.STORE_PASS;
	static final byte[] KEY_PASS = ManagementKeyStoreTest.KEY_PASS;

	@TempDir
	File dir;
	String path;
	EncryptPIN encrypt;

	@BeforeEach
	void createStore() throws Exception {
		path = new File(dir, "keys.jceks").getPath();
		ManagementKeyStoreTest.createStoreWithKey(path);
		encrypt = new EncryptPIN(path, STORE_PASS);
	}

	@Test
	void convertPinToISO0() throws Exception {
		// The 34 and FF of the PIN field become 25 and EE, each XORed with 11 from the PAN digits.
		// With an empty PAN the field comes back unmasked, and a blank PIN gives an empty string.
		assertEquals("041225eeeeeeeeee", EncryptPIN.convertPinToISO0("1234", PAN));
		assertEquals("041234FFFFFFFFFF", EncryptPIN.convertPinToISO0("1234", ""));
		assertEquals("", EncryptPIN.convertPinToISO0(" ", PAN));
	}

	@Test
	void generatePinBlockOpensKeyAndEncrypts() throws Exception {
		encrypt.setPIN("1234");
		encrypt.generatePinBlock(PAN, "work", KEY_PASS);
		assertArrayEquals(KEY, encrypt.getWorkingKey("work", KEY_PASS));
		assertEquals("2A3D408A1977DDE9", Util.byteToString(encrypt.getPinBlock()));
	}

	@Test
	void generatePinBlockRefusesWrongKeyPassword() {
		encrypt.setPIN("1234");
		assertThrows(Exception.class, () -> encrypt.generatePinBlock(PAN, "work", "wrong".getBytes()));
		// A failed key opening leaves no block behind.
		assertNull(encrypt.getPinBlock());
	}

	@Test
	void plainPinBlockDecryptsWithOpenedKeyOnly() throws Exception {
		encrypt.setPIN("1234");
		encrypt.generatePinBlock(PAN, "work", KEY_PASS);
		byte[] block = encrypt.getPinBlock();

		EncryptPIN other = new EncryptPIN(path, STORE_PASS);
		other.setPinBlock(block);
		// Until work is opened in this instance, the plain block is an empty string rather than an
		// exception.
		assertEquals("", other.getPlainPinBlock("work"));
		other.getWorkingKey("work", KEY_PASS);
		assertEquals("041225EEEEEEEEEE", other.getPlainPinBlock("work"));
	}

	@Test
	void pinClearedISO0RecoversPinField() throws Exception {
		encrypt.setPIN("1234");
		encrypt.generatePinBlock(PAN, "work", KEY_PASS);
		String block = Util.byteToString(encrypt.getPinBlock());
		assertEquals("041234FFFFFFFFFF", EncryptPIN.getPinClearedISO0(PAN, block, KEY));
		// With an empty PAN nothing is unmasked, so the result is the masked block that was
		// encrypted.
		assertEquals("041225EEEEEEEEEE", EncryptPIN.getPinClearedISO0("", block, KEY));
	}
}
