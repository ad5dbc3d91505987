package com.valsadex.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher{
	private static String defaultKey="DES_KEY_PLACEHOLDER";
	private Cipher encryptCipher=null;
	private Cipher decryptCipher=null;
	
	
	public DesCipher() throws InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException {
		this(defaultKey);
	}
	
	public DesCipher(String key) throws InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException{
		Key _key = buildKey(key.getBytes());
		
		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, _key);
		
		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, _key);
	}


    /**
     * Converts a byte array to a hex string
     */
    public static String toHex(byte[] buf)
    {
        int len = buf.length;
        StringBuffer retString = new StringBuffer(len*2);
        for(int i = 0; i < len; i++)
        {
	        int b = buf[i];
			while(b < 0)
				b += 256;
	        if(b < 16)
    	        retString.append("0");
        	retString.append(Integer.toString(b, 16));
        }
		return retString.toString();
    }

	/**
	 * Converts a hex string back to a byte array
	 */
	public static byte[] fromHex(String hex)
	{
		byte[] hexBytes = hex.getBytes();
		int len = hexBytes.length;
		byte[] buf = new byte[len/2];
		for(int i = 0; i < len; i+=2)
		{
			String two = new String(hexBytes,i,2);
			buf[i/2] = (byte)Integer.parseInt(two,16);
		}
		return buf;
	}
	
	/** Builds a DES key from the first eight bytes of the input.
	 */
	private Key buildKey(byte[] in){
	    byte[] b = new byte[8];
	    
	    for (int j = 0; j < in.length && j<b.length; j++) {
	         b[j] = in[j];
	    }

        SecretKeySpec key = new SecretKeySpec(b, "DES");
        return key;
	}

	public String encryptToHex(String data) throws BadPaddingException, IllegalBlockSizeException{
		byte[] enc = encrypt(data.getBytes());
		return toHex(enc);
	}

	public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException{
		return encryptCipher.doFinal(data);
	}

	public String decryptFromHex(String hex) throws BadPaddingException, IllegalBlockSizeException{
		byte[] dec = decrypt(fromHex(hex));
		return new String(dec);
	}
	
	public byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException{
		return decryptCipher.doFinal(data);
	}
}
