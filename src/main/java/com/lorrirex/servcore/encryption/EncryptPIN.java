/*
 * Formats, encrypts and decrypts ISO format 0 PIN blocks with triple-DES keys held in a
 * ManagementKeyStore. A caller sets the clear PIN, then generatePinBlock opens the alias through
 * getWorkingKey, formats the PIN against the PAN and stores the encrypted result in pinBlock,
 * which getPlainPinBlock later decrypts. convertPinToISO0 and getPinClearedISO0 are static and use
 * no instance state. Opened keys are cached in the store, so instances sharing one store see
 * aliases opened by each other.
 */
package com.lorrirex.servcore.encryption;

import java.math.BigInteger;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptPIN {

	private static final Logger LOG = LoggerFactory.getLogger(EncryptPIN.class);

	//Registers the provider "BC" that the PIN block ciphers ask for by name
	static {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	final static char paddingChar = 'F';
	
	/**
	 * Null until generatePinBlock or setPinBlock runs, and while null getPlainPinBlock returns "".
	 */
	private byte[] pinBlock;
	private String PIN	;
	ManagementKeyStore	mkeyStore;
	
	public EncryptPIN(String keyStorePath, byte[] keyStorePass) throws Exception{
    	this.pinBlock = null;
		this.PIN = "";
    	this.mkeyStore = new ManagementKeyStore(keyStorePath, keyStorePass);
		this.mkeyStore.open();
	}
	
	/**
	 * The store must already have been opened, because every alias check reads its loaded
	 * KeyStore.
	 */
	public EncryptPIN(ManagementKeyStore mkeyStore){
		this.pinBlock 	= null;
		this.PIN = "";
		this.mkeyStore  = mkeyStore;
	}
	
	public String getPIN(){
		return this.PIN;
	}
	public void setPIN(String PIN){
		this.PIN = PIN;
	}

	public void setPinBlock(byte[] pinBlock){
		try {

			LOG.debug("************ setPinBlock ");
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);		
		} 
		this.pinBlock = pinBlock;
	}
	public byte[] getPinBlock(){
		return this.pinBlock;
	}
	
	/**
	 * Decrypts with DESede in CBC mode, an all-zero IV and the alias's key, which must already be
	 * open. Any failure, such as a locked alias or a block that is not a multiple of 8 bytes, is
	 * only logged and yields "".
	 */
	public String getPlainPinBlock(String prefAlias){
		String PlainPin = "";
		if (this.pinBlock != null){
			try {
				Cipher cipher  	 = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
				IvParameterSpec ivs = new IvParameterSpec(new byte[8]);
				SecretKeySpec secretKey    = new SecretKeySpec(this.mkeyStore.getKey(prefAlias), "DESede");
				SecretKeyFactory keyFactory  = SecretKeyFactory.getInstance("DESede");
				Key keyGenerated  = keyFactory.generateSecret(secretKey);
				
				cipher.init(Cipher.DECRYPT_MODE, keyGenerated, ivs);
				PlainPin = Util.byteToString(cipher.doFinal(pinBlock));
				
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);		
			}
		}
		LOG.debug("getPlainPinBlock " + prefAlias);

		return PlainPin;
	}
	

	/**
	 * Opens the key if needed and returns it
	 * @param prefAlias: Aplication
	 * @param keyPass
	 * @return
	 * @throws Exception
	 */
	public byte[] getWorkingKey(String prefAlias, byte[] keyPass) throws Exception {
		// isLocked is also true for an alias missing from the store, and openKey then throws
		// instead of this method returning null.
		if (this.mkeyStore.isLocked(prefAlias))
		    this.mkeyStore.openKey(prefAlias, keyPass);
		byte[] key = this.mkeyStore.getKey(prefAlias);

		LOG.debug("getWorkingKey "+prefAlias);
		return key;			
	}


	/**	
	 * @param PlainPIN
	 * @param PAN
	 * @return
	 */
	public static String convertPinToISO0(String PlainPIN, String PAN)throws Exception{
		String ret = "";
		StringBuilder pin = new StringBuilder();
		
		if (StringUtils.isBlank(PlainPIN)){
			return ret;
		}
		
        // Example: PIN "1234" gives length "04", then "041234", then ten F's to make
        // "041234FFFFFFFFFF". A PIN longer than 14 characters gets no padding, so the result
        // exceeds 16 characters.
        pin.append(StringUtils.leftPad(Integer.toHexString(PlainPIN.length()).toUpperCase(),2,'0'));
        pin.append(PlainPIN);
        pin.append(StringUtils.leftPad("",16-pin.toString().length(),paddingChar ));
        
        ret = pin.toString();
        
        if (StringUtils.isBlank(PAN)){
			return ret;
		}
		
        // Takes the 12 PAN digits before the last one and zero-pads them to 16, so PAN
        // "5432109876543210" gives "0000210987654321".
        String pan12 = StringUtils.leftPad(StringUtils.left(StringUtils.right(PAN, 13), 12), 16, '0');
        
        
        BigInteger pinBlockHEX = new BigInteger(ret,16);

        BigInteger PANHEX 	= new BigInteger(pan12,16);		
		
        // Continuing the example, the XOR is 041215F6789ABCDE. BigInteger prints it in lowercase
        // without the leading zero, and the leftPad below restores that zero to give
        // "041215f6789abcde".
        ret = pinBlockHEX.xor(PANHEX).toString(16);

        
 	    ret = StringUtils.leftPad(ret, 16, '0');
        
        LOG.debug("convertPinToISO0");
        
        return ret;
	}
	/**
	 * 
	 * @param PAN
	 * @param prefAlias
	 * @param keyPass
	 * @throws Exception 
	 */
	public void generatePinBlock(String PAN, String prefAlias, byte[] keyPass) throws Exception {

		this.getWorkingKey(prefAlias, keyPass);

		// With the key open, the formatted PIN's bytes go through Util.compress and then
		// Util.encrypt with the alias's key, and the result replaces pinBlock.
		if (!this.mkeyStore.isLocked(prefAlias)) {

				String pinISO0 = convertPinToISO0(this.PIN, PAN);

				this.pinBlock = Util.encrypt(Cipher.ENCRYPT_MODE, this.mkeyStore.getKey(prefAlias), Util.compress(pinISO0.getBytes()));

			LOG.debug("generatePinBlock");
		}			

	}
	
	/**
	 * Get Pin Clear ISO0 
	 * @param PAN
	 * @param PINBLOCK
	 * @param workKey
	 * @return
	 * @throws Exception 
	 */
	public static String getPinClearedISO0(String PAN, String PINBLOCK, byte[] workKey) throws Exception {

		// Builds the CBC IV from the same 12 PAN digits that convertPinToISO0 uses. Unlike
		// getPlainPinBlock, every failure is thrown to the caller.
		String pinBlockOut = "";
		Cipher cipher  	 = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
		IvParameterSpec ivs = new IvParameterSpec(Util.compress(StringUtils.leftPad(StringUtils.left(StringUtils.right(PAN, 13), 12), 16, '0').getBytes()));
		SecretKeySpec secretKey    = new SecretKeySpec(workKey, "DESede");	
		SecretKeyFactory keyFactory  = SecretKeyFactory.getInstance("DESede");
		Key keyGenerated  = keyFactory.generateSecret(secretKey);
		
		cipher.init(Cipher.DECRYPT_MODE, keyGenerated,ivs);
		
		pinBlockOut = Util.byteToString(cipher.doFinal(Util.compress(PINBLOCK.getBytes())));
			
		return pinBlockOut ;
	}	
	
}
