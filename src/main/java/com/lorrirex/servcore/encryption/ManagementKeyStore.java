/*
 * Manages a JCEKS key store file of triple-DES secret keys, together with an in-memory session of
 * keys already opened with their entry passwords. open must run first, because every alias check
 * reads the loaded KeyStore. A key becomes usable only after openKey, createKey or replaceKey puts
 * a Keys snapshot in mapKeys, and isLocked, getKey and the write methods all test that cache. Each
 * change rewrites the whole file at keyStorePath under the current store password. Static helpers
 * create an empty store and write or read a small file holding the store password encrypted with a
 * triple-DES access key.
 */
package com.lorrirex.servcore.encryption;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementKeyStore {

	private static final Logger LOG = LoggerFactory.getLogger(ManagementKeyStore.class);

	private String keyStorePath;
	private byte[] keyStorePass;
	private KeyStore keyStore;
	/**
	 * Set by open and by replaceKeyStorePassword. While it is still null, replaceKeyStorePassword
	 * rejects every old password.
	 */
	private char[] cStorePass;
	/**
	 * Opened keys by alias. An alias that is in the file but not in this map counts as locked, and
	 * only deleteKey removes entries.
	 */
	private Map<String, Keys> mapKeys;

	public char[] getcStorePass() {
		return this.cStorePass;
	}
	public ManagementKeyStore(String keyStorePath, byte[] keyStorePass){
		
		this.keyStorePath 	= keyStorePath;
		this.keyStorePass  	= keyStorePass;
		this.mapKeys		= new HashMap<String, Keys>();
		
		LOG.info("ManagementKeyStore ==> Initialized");
	}
	/**
	 * Loads the KeyStore file
	 * @throws Exception 
	 */
	public  void open() throws Exception {
		
		// Kept as chars because KeyStore.load and store take a char array, and the same array is
		// reused for every later write.
		this.cStorePass = new String(this.keyStorePass).toCharArray();
	
		// JCEKS can hold secret-key entries. A file in another format, or a wrong store password,
		// surfaces from load as an IOException, which is wrapped and rethrown.
		this.keyStore = KeyStore.getInstance("jceks");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(keyStorePath);
			this.keyStore.load(fis, this.cStorePass);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (FileNotFoundException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (IOException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (fis != null)
				fis.close();
		} 

		LOG.debug("open ==> "+keyStorePath);
	}
	/**
	 * openKey
	 * @param prefAlias: Key Name
	 * @param keyPass: Open KeyStore: Open a session keyStore and key, without change
	 * @throws Exception
	 */
	public void openKey(String prefAlias, byte[] keyPass)throws Exception{

		// An alias already cached is left as it is and keyPass is not checked again, so a later
		// call with any password still passes.
		if (this.mapKeys.get(prefAlias) == null ) {
		
			try { 
				if (!this.existAlias(prefAlias )){
					// Thrown inside the try, so the KeyStoreException handler below logs and wraps
					// it like the other failures.
					throw new KeyStoreException("key ["+prefAlias+"] not found");
				}else{
						char[] ckeyPass = new String(keyPass).toCharArray();
						// A wrong entry password makes getKey throw UnrecoverableKeyException. The
						// entry is then not cached and the alias stays locked.
						Key key = this.keyStore.getKey(prefAlias, ckeyPass);
						
						Keys keys = this.new Keys(prefAlias, keyPass, key);
						
						this.mapKeys.put(prefAlias, keys);
						
						LOG.info("openKey  ==> "+prefAlias);
				}
			} catch (UnrecoverableKeyException e) {
				// UnrecoverableKeyException and KeyStoreException have to be caught before their
				// superclass GeneralSecurityException, as Java requires. Every branch logs the
				// alias and file and rethrows the cause wrapped.
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e);
			} catch (KeyStoreException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e);
			} catch (GeneralSecurityException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e);
			}
		}
		LOG.debug("openKey ==> "+ prefAlias);
	}
	/**
	 * Check if the key is open and usable: True if it cannot be used
	 * @param prefAlias
	 * @return
	 * @throws KeyStoreException
	 */
	public Boolean isLocked(String prefAlias) throws  KeyStoreException{
		// Two reasons give true: the alias is missing from the file, or it exists but was never
		// opened. Example: an alias created by another program and not yet passed to openKey
		// returns true at the second test.
		if (!existAlias(prefAlias )){
			LOG.error("isLocked [" + prefAlias +"] not found");
			return true;
		}
		else if (this.mapKeys.get(prefAlias) == null ){
			LOG.info("key ==> "+prefAlias+" Not open!!!");
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @param prefAlias
	 * @return
	 * @throws KeyStoreException
	 */
	public Boolean existAlias(String prefAlias)throws  KeyStoreException{

		// Before open, keyStore is null and this call throws NullPointerException.
		if (!this.keyStore.containsAlias(prefAlias)) {
			LOG.info("existAlias [" + prefAlias +"] not found");
			return false;
		}

		return true;
	}

	public void replaceKeyStorePassword(byte[] oldPassword, byte[] newPassword)throws Exception{
		FileOutputStream fos = null ;
		try {
			// Both checks run before the FileOutputStream is created, so a rejected call leaves
			// the file untouched.
			if (this.keyStore == null){
				throw new KeyStoreException("There is no KeyStore Opened!");		
			}
			else{
				// The old password is compared as text with the one used by open or set by the
				// last successful change.
				if(this.cStorePass == null  || !new String(this.cStorePass).equals(new String(oldPassword))){			
					throw new KeyStoreException("Incorrect Password!");
				}
			}
			
			fos = new FileOutputStream(this.keyStorePath);
			// Only the store's own password changes. Each key entry keeps the password it was
			// stored with, so openKey still takes the old entry passwords.
			this.keyStore.store(fos, new String(newPassword).toCharArray());	
			// Both fields are updated only after store returns. Later writes by deleteKey, which
			// uses keyStorePass, and by the other methods, which use cStorePass, then use the new
			// password.
			this.keyStorePass = newPassword;
			this.cStorePass = new String(newPassword).toCharArray();
		} catch (KeyStoreException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (CertificateException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (NoSuchAlgorithmException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}catch (IOException e) {
			LOG.error("file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (fos != null)
				fos.close();
		} 
		
		LOG.info("replaceKeyStorePassword  ==> " +"File: "+this.keyStorePath);

	}
	/**
	 *
	 * @param prefAlias
	 * @param newKey
	 * @param newKeyPass
	 * @throws Exception
	 */
	public void replaceKey(String prefAlias, byte[] newKey, byte[] newKeyPass) throws Exception {	
		FileOutputStream fos = null;
		try {
			// The alias must already be open. A missing or unopened alias is rejected before the
			// file is touched.
			if (this.isLocked(prefAlias)){
				throw new KeyStoreException("replaceKey ["+prefAlias+"] ==> Access Error");
			}
			else{
					SecretKey secretKey = new SecretKeySpec(newKey, 0,newKey.length, "DESede");

					KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
					
					// setEntry overwrites the existing entry, which is now protected by newKeyPass
					// instead of the old entry password.
					this.keyStore.setEntry(prefAlias, skEntry, new KeyStore.PasswordProtection(new String(newKeyPass).toCharArray()));

					fos = new FileOutputStream(this.keyStorePath); 
					// The whole store is written back under the store password, not under the
					// entry password.
					this.keyStore.store(fos, this.cStorePass);
					
					//The new key is kept as opened
					Keys keys = this.new Keys(prefAlias, newKeyPass, secretKey);
					// Replacing the cached snapshot makes getKey return the new bytes at once, and
					// the deprecated overload reuses newKeyPass on its next call.
					this.mapKeys.put(prefAlias, keys );
					
					
				} 
			} catch (KeyStoreException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e); 
			} catch (NoSuchAlgorithmException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e);
			} catch (CertificateException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e); 
			} catch (IOException e) {
				LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
				LOG.error(e.getMessage(), e);
				throw new Exception(e); 
			}finally {
				if (fos != null)
					fos.close();
			} 
		
		LOG.info("replaceKey ==> "+ prefAlias + " File: "+this.keyStorePath);
	}
	/**
	 *
	 * @param prefAlias
	 * @param newKey
	 * @throws Exception
	 */
	@Deprecated()
	public void replaceKey(String prefAlias, byte[] newKey) throws Exception {
		try{
			// Reuses the entry password cached by openKey. For an alias that was never opened,
			// mapKeys.get returns null, and the field access throws a NullPointerException that
			// the general catch wraps.
			this.replaceKey(prefAlias, newKey, this.mapKeys.get(prefAlias).password);
		} catch (KeyStoreException e) {
			LOG.error(e.getMessage(), e);
			throw new KeyStoreException(e);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new Exception (e);			
		}
	}
	/**
	 * 
	 * @param prefAlias
	 * @param key
	 * @param keyPass
	 * @throws Exception 
	 */
	public void createKey(String prefAlias, byte[] key, byte[] keyPass) throws Exception {
		FileOutputStream fos = null;
		try {
			// There is no isLocked check here. An existing alias is overwritten without its old
			// password, and a new alias needs no openKey first.
			SecretKey secretKey = new SecretKeySpec(key, 0,key.length, "DESede");

			KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
			
			keyStore.setEntry(prefAlias, skEntry, new KeyStore.PasswordProtection(new String(keyPass).toCharArray()));

			fos = new FileOutputStream(this.keyStorePath);
			keyStore.store(fos, this.cStorePass);	
			
			//The new key is kept as opened
			Keys keys = this.new Keys(prefAlias, keyPass, secretKey);
			// Caching the snapshot makes the new key usable through getKey straight away, without
			// a call to openKey.
			this.mapKeys.put(prefAlias, keys );
		} catch (KeyStoreException e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (NoSuchAlgorithmException e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e);
		} catch (CertificateException e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (IOException e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (fos != null)
				fos.close();
		} 
		LOG.debug("createKey " + prefAlias);
	}
	/**
	 * getKeyPassword from File Local
	 * @param keyStorePassPath: FileName
	 * @param keyAccess: Accesskey public to keyStore files
	 * @return Password to Logical access to KeyStore Local Files: 3DES
	 * @throws Exception 
	 */
	public static byte[] getAccessPasswordFromFile(String keyStorePassPath, byte[] keyAccess) throws Exception{
		
		byte[] rawkey;
		DESedeKeySpec keyspec;
		SecretKeyFactory keyfactory;
		SecretKey key;
		Cipher cipher;
		byte[] pwd;
		String pwdPlain;
		DataInputStream in = null;
		
		try {
		
			File f = new File(keyStorePassPath);
			in = new DataInputStream(new FileInputStream(f));
		
			// The buffer holds the whole file, whose length must be a multiple of 8 bytes for ECB
			// without padding, or doFinal throws.
			rawkey = new byte[(int)f.length()];
			 
			in.readFully(rawkey);
			
			// DESedeKeySpec reads the first 24 bytes of keyAccess and rejects shorter arrays. That
			// exception and other cipher exceptions are not in the catch list, so they propagate
			// unwrapped.
			keyspec 		= new DESedeKeySpec(keyAccess);
			keyfactory 		= SecretKeyFactory.getInstance("DESede");
			key 			= keyfactory.generateSecret(keyspec);
			cipher 			= Cipher.getInstance("DESede/ECB/NoPadding");
			
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			pwd 		= cipher.doFinal(rawkey);
			// trim strips the zero bytes that createAccessPasswordFile appends as padding, and
			// also any leading or trailing spaces of the password itself. Example: a 5-byte
			// password comes back from an 8-byte block whose last 3 bytes are zero.
			pwdPlain 	= StringUtils.trim( new String(pwd));
		
			LOG.debug("getAccessPasswordFromFile OK");
			return pwdPlain.getBytes();
		} catch (NoSuchAlgorithmException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (FileNotFoundException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (IOException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (in != null)
				in.close();
		}
		
	}	
	/**
	 * file to save the access password to KeyStore internal, creates an encrypted password using a public access key
	 * @param keyStorePassPath
	 * @param keyAccess
	 * @param key: Password access
	 * @throws Exception 
	 */
	public static void createAccessPasswordFile(String keyStorePassPath, byte[] keyAccess, byte[] key) throws Exception{
		int lenBuffer;
		byte[] keyBuffer;
		DESedeKeySpec keyspec;
		SecretKeyFactory keyfactory;
		SecretKey secretkey;
		Cipher cipher;
		byte[] pwd;

		try {
			// Rounds up to the next multiple of 8 and always adds at least one byte: 5 bytes give
			// 8, 8 give 16 and 13 give 16. The added bytes stay zero.
			lenBuffer = key.length + (8 - (key.length % 8)); 
			
			keyBuffer = new byte[lenBuffer];
		    //
		    //copies the password to the buffer
		    //
		    System.arraycopy(key, 0, keyBuffer, 0, key.length);
		    keyspec = new DESedeKeySpec(keyAccess);
		    keyfactory = SecretKeyFactory.getInstance("DESede");
		    secretkey = keyfactory.generateSecret(keyspec);
		    
		    cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		    
		    // Uses the same key derivation and ECB NoPadding mode as getAccessPasswordFromFile, so
		    // the two methods are inverses for the same keyAccess.
		    cipher.init(Cipher.ENCRYPT_MODE, secretkey);
			
		    pwd = cipher.doFinal(keyBuffer);

			File f = new File(keyStorePassPath);
			// Any existing file at the path is overwritten.
			DataOutputStream file = new DataOutputStream(new FileOutputStream(f));
			file.write(pwd, 0, pwd.length);
			file.flush();
			file.close();
			
			LOG.debug("createAccessPasswordFile " + keyStorePassPath);

		} catch (NoSuchAlgorithmException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (FileNotFoundException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (IOException e) {
			LOG.error("file: "+keyStorePassPath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}
	}	
	/**
	 * Create a KeyStore file
	 * @param keyStorePath
	 * @param keyStorePass
	 * @throws Exception 
	 */

	public static void createKeyStore(String keyStorePath, byte[] keyStorePass) throws Exception{
		FileOutputStream fos = null;
		
		try {
			KeyStore ks = KeyStore.getInstance("jceks");
			char[] password = new String(keyStorePass).toCharArray();
			
			// Loading from a null stream initializes an empty store. That store is then written,
			// which replaces any existing file at the path.
			ks.load(null, password);	
			fos = new FileOutputStream(keyStorePath);
		    ks.store(fos, password);
		    
		} catch (KeyStoreException e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (NoSuchAlgorithmException e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (CertificateException e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (fos != null)
				fos.close();
		}
		
		LOG.debug("createKeyStore ==> " + keyStorePath );
	}
	
    /**
     * Delete Key
     * @param prefAlias
	 * @throws Exception 
     */
    public void deleteKey(String prefAlias) throws Exception{
    	FileOutputStream fos = null;
    	
    	try {
    		if (this.isLocked(prefAlias)) {
    			throw new KeyStoreException("deleteKey ["+prefAlias+"] ==> not open.");
    		}
    		else{
    			// Uses the byte form of the store password. replaceKeyStorePassword updates it
    			// together with cStorePass, so the two stay equal.
    			char[] ckeyStorePass = new String(this.keyStorePass).toCharArray();
    			fos = new FileOutputStream(this.keyStorePath);
    			this.keyStore.deleteEntry(prefAlias);
    			this.keyStore.store(fos,ckeyStorePass);
    			// The cache entry is removed only after store returns, so a failure while writing
    			// leaves the alias cached.
    			this.mapKeys.remove(prefAlias);
    		}
		} catch (KeyStoreException e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}finally {
			if (fos != null)
				fos.close();
		}
		LOG.info("deleteKey ==> "+prefAlias+" KeyStore: "+this.keyStorePath);
    } 
	/**
	 * 
	 * getKey
	 * @param prefAlias: Alias KeyStore
	 * @return
	 * @throws Exception 
	 */
	public byte[] getKey(String prefAlias) throws Exception {
		//Byte array containing the encoded key bytes
		byte[] key=null;

		try {
			// Every failure, a locked alias included, is rethrown wrapped in a plain Exception.
			if (this.isLocked(prefAlias)){
				throw new KeyStoreException("replaceKey ["+prefAlias+"] ==> not open.");
			}else {
				// Returns the bytes captured when the key was opened or created. The file is not
				// read again.
				key = this.mapKeys.get(prefAlias).key;
			}
		} catch (Exception e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}

		LOG.debug("getKey " + prefAlias + "==> OK");
		return key;
	}

	public ManagementKeyStore.Keys getKeyDetail(String prefAlias) throws Exception{

		try {
			if (this.isLocked(prefAlias)){
				throw new KeyStoreException("replaceKey ["+prefAlias+"] ==> not open.");
			}
		} catch (Exception e) {
			LOG.error("alias: "+prefAlias+", file: "+this.keyStorePath);
			LOG.error(e.getMessage(), e);
			throw new Exception(e); 
		}
		LOG.debug("getKeyDetail " + prefAlias);
		// Returns the cached object itself, so it reflects whatever openKey, createKey or
		// replaceKey stored last.
		return this.mapKeys.get(prefAlias);

	}
	/**
	 * 
	 * @param prefAlias
	 * @return
	 * @throws Exception 
	 */
    public String getKCV(String prefAlias) throws Exception{
    	String ret = "";
 		byte[] key;
		// A locked or missing alias gives "" instead of an exception, although getKey below would
		// throw.
		if (isLocked(prefAlias )){
			LOG.info("getKCV  " +prefAlias+ " ==> ??????");
			return ret;
		}

		key = getKey(prefAlias );

		ret =  computeKCV(key);
		
		LOG.debug("getKCV  " +prefAlias+ " ==> " + ret);
		
		return ret;
    }
	/**
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
    public String computeKCV(byte[] key) throws Exception{
 		// A key of up to 32 bytes encrypts a zero buffer of its own length. A longer key uses only
 		// its last 16 bytes and a 16-byte zero buffer. Example: a 24-byte key encrypts 24 zero
 		// bytes, and a 48-byte key encrypts 16 zero bytes with its bytes 32 to 47. The check value
 		// is the first 6 characters of Util.byteToString of the output.
 		int length = key.length;
		byte[] keyF = key;
		String ret = "";
		if (key.length > 32){
			length = 16;
			keyF =	ArrayUtils.subarray(key, (key.length - 16), key.length);
		}
    	byte[] buffer = new byte[length];
		Arrays.fill(buffer,(byte) 0);
	    
	    byte[] cryptogram = Util.encrypt(Cipher.ENCRYPT_MODE, keyF, buffer);
	    
	    ret = StringUtils.left(Util.byteToString(cryptogram), 6);
		
	    return ret ;
    }

    @Override
    public String toString(){
    	String ret="";

		// Before open the result is "". A KeyStoreException while listing also leaves "", because
		// ret is assigned only after the loop ends.
		if (keyStore != null){
	    	StringBuilder sbRet = new StringBuilder();
	 		try{  
	 		   Enumeration<String> enumAlias = keyStore.aliases();
	 		   sbRet.append("KeyStore File: "+this.keyStorePath);
	 		   sbRet.append("\nprovider: "+this.keyStore.getProvider());
	 		   sbRet.append("\nTipo: "+this.keyStore.getType());
			   while(enumAlias.hasMoreElements()){ 
			  	    String alias = enumAlias.nextElement();
			  	    // Only key entries are listed, each with the creation date the store recorded.
			  	    if (this.keyStore.isKeyEntry(alias)){
			  	    	sbRet.append("\nKey: "+alias);
			  	    	sbRet.append(" Last Change Date: "+this.keyStore.getCreationDate(alias));
			  	    }
			   }
			  ret =  sbRet.toString();
	 		}catch (KeyStoreException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return ret;
    }
 
	/**
	 * Keys Object
	 */
	public class Keys{
		
		private String provider			;	//Get Key Provider
		private String type 			;	//Get Key Type
		private String alias 			;	//Get Key Alias
		private byte[] key				;	//Get Key Byte Array
		private byte[] password			;	//Get Key Password Byte Array
		private String algorithm		;	//Get Key Algorithm
		private Date   lastChangeDate	;	//Get Last Change Date
		private Boolean	locked			;	//Get Locked
		
		/**
		 * @return the provider
		 */
		public String getProvider() {
			return this.provider;
		}
		/**
		 * @return the type
		 */
		public String getType() {
			return this.type;
		}
		/**
		 * @return the alias
		 */
		public String getAlias() {
			return this.alias;
		}
		/**
		 * @return the key
		 */
		public byte[] getKey() {
			return this.key;
		}
		/**
		 * @return the algorithm
		 */
		public String getAlgorithm() {
			return this.algorithm;
		}
		/**
		 * @return the lastChangeDate
		 */
		public Date getLastChangeDate() {
			return this.lastChangeDate;
		}
		/**
		 * @return the locked
		 */
		public boolean getLocked() {
			return this.locked;
		}
	
		/**
		 * Keys is an inner, non-static class, so this constructor reads the provider, type and
		 * creation date from the enclosing store. Callers build it with this.new Keys after the
		 * entry is in keyStore.
		 */
		Keys(String prefAlias, byte[] keyPass, Key key) throws Exception {
			this.provider   	 = keyStore.getProvider().toString();
			this.type  		 	 = keyStore.getType();
			this.alias       	 = prefAlias;
			// Holds the key's encoded bytes, which are what getKey and computeKCV later use.
			this.key 		 	 = key.getEncoded();
			this.password 		 = keyPass;
			this.algorithm   	 = key.getAlgorithm();
			this.locked			 = key == null;
			try {
				// A failed date lookup is only logged and leaves lastChangeDate null.
				this.lastChangeDate  = keyStore.getCreationDate(prefAlias);
			} catch (KeyStoreException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
}
