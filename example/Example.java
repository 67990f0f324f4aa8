/*
 * Generates a triple DES key, stores it under pinKey in a key store file that is created on first
 * run, and uses that key to build and encrypt an ISO-0 PIN block from the PIN and PAN arguments.
 * The opened store is shared with EncryptPIN, and then each stage of the block is printed.
 */
import java.io.File;

import javax.crypto.KeyGenerator;

import com.lorrirex.servcore.encryption.EncryptPIN;
import com.lorrirex.servcore.encryption.ManagementKeyStore;
import com.lorrirex.servcore.encryption.Util;

/**
 * Example: stores a new 3DES key and makes, decrypts and reads an ISO-0 PIN block with it
 * Arguments: key store file, key store password, PIN, PAN
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String path = args[0];
		byte[] storePass = args[1].getBytes();
		byte[] keyPass = "keyPass".getBytes();

		if (!new File(path).exists())
			ManagementKeyStore.createKeyStore(path, storePass);
		ManagementKeyStore keyStore = new ManagementKeyStore(path, storePass);
		keyStore.open();
		byte[] key = KeyGenerator.getInstance("DESede").generateKey().getEncoded();
		keyStore.createKey("pinKey", key, keyPass);

		EncryptPIN encrypt = new EncryptPIN(keyStore);
		encrypt.setPIN(args[2]);
		encrypt.generatePinBlock(args[3], "pinKey", keyPass);
		String pinBlock = Util.byteToString(encrypt.getPinBlock());

		System.out.println(keyStore);
		System.out.println("KCV: " + keyStore.getKCV("pinKey"));
		System.out.println("ISO-0 block: " + EncryptPIN.convertPinToISO0(args[2], args[3]));
		System.out.println("Encrypted PIN block: " + pinBlock);
		// No key password is passed here because createKey left pinKey opened in the store that
		// encrypt shares.
		System.out.println("Decrypted PIN block: " + encrypt.getPlainPinBlock("pinKey"));
		// Decrypts with the raw key bytes rather than through the store.
		System.out.println("PIN field: " + EncryptPIN.getPinClearedISO0(args[3], pinBlock, key));
	}
}
