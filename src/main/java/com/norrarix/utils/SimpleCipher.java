package com.norrarix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption shared with the cloud service: AES/CBC/PKCS5Padding with a zero IV and a 16 byte key,
 * the first half of the SHA-256 of Application.APPLICATION_SECRET (UTF-8). Texts travel as Base64
 * (NO_WRAP) of the cipher bytes of their UTF-8 form; downloaded files hold the raw cipher bytes of
 * the file.
 */
public class SimpleCipher {

	private static final String TAG = "SimpleCipher";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String ENCRYPTED_FILE_SUFFIX = ".enc";

	/**
	 * Key derived once from the application secret.
	 */
	private static byte[] secretKey;

	/**
	 * Synchronized, so concurrent first calls derive the key once and no thread reads a half-set
	 * field.
	 */
	private static synchronized byte[] getSecretKey() {
		if (secretKey == null) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				// SHA-256 yields 32 bytes; the first 16 form an AES-128 key, which must match the
				// service's.
				secretKey = Arrays.copyOf(digest.digest(Application.APPLICATION_SECRET.getBytes(UTF8)), 16);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return secretKey;
	}

	private static Installer getInstaller() {
		return new Installer(getSecretKey())
				.setTransformation(TRANSFORMATION)
				.setAlgorithm(ALGORITHM)
				.setIV(new byte[16]);
	}

	/**
	 * Encrypts the text and returns the Base64 form of the result.
	 */
	public static String encrypt(String plain) {
		// PKCS5 pads to whole 16 byte blocks: 5 bytes of text give 16 cipher bytes, 24 Base64
		// chars; exactly 16 bytes give 32, 44 chars.
		return Base64.encodeToString(getInstaller().doEncrypt(plain), Base64.NO_WRAP);
	}

	/**
	 * Reverses encrypt; throws on text that is not such a Base64 cipher text.
	 */
	public static String decrypt(String encrypted) {
		return new String(getInstaller().doDecrypt(Base64.decode(encrypted, Base64.NO_WRAP)), UTF8);
	}

	/**
	 * Decrypts a downloaded "name.enc" file into the file "name" beside it (Device.getStorageDir of
	 * the name), deletes the encrypted copy and returns the plain file.
	 */
	public static File decrypt(File encrypted) throws IOException {
		String path = encrypted.getPath();
		// "a/b.jpg.enc" becomes "a/b.jpg".
		File plain = new File(path.endsWith(ENCRYPTED_FILE_SUFFIX)
				? path.substring(0, path.length() - ENCRYPTED_FILE_SUFFIX.length())
				: path);

		InputStream input = new FileInputStream(encrypted);
		// Read whole into memory, since doFinal takes the complete cipher text at once.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				buffer.write(data, 0, count);
			}
		} finally {
			input.close();
		}

		// Decrypted before the plain file is opened, so bad content throws with no plain file
		// written and the encrypted copy still in place.
		byte[] content = getInstaller().doDecrypt(buffer.toByteArray());

		OutputStream output = new FileOutputStream(plain);
		try {
			output.write(content);
		} finally {
			output.close();
		}
		// Deleted only once the plain file is fully written.
		encrypted.delete();

		return plain;
	}

	/**
	 * Plain javax.crypto wrapper: key bytes, transformation, algorithm of the key and an optional
	 * IV (null: none, as ECB takes). Failures come out as RuntimeException.
	 */
	public static final class Installer {

		private final byte[] key;
		private String transformation = TRANSFORMATION;
		private String algorithm = ALGORITHM;
		private byte[] iv;

		public Installer(byte[] key) {
			this.key = key;
		}

		public Installer setTransformation(String transformation) {
			this.transformation = transformation;
			return this;
		}

		public Installer setAlgorithm(String algorithm) {
			this.algorithm = algorithm;
			return this;
		}

		public Installer setIV(byte[] iv) {
			this.iv = iv;
			return this;
		}

		/**
		 * Encrypts the UTF-8 bytes of the text.
		 */
		public byte[] doEncrypt(String plain) {
			return doEncrypt(plain.getBytes(UTF8));
		}

		public byte[] doEncrypt(byte[] plain) {
			return run(Cipher.ENCRYPT_MODE, plain);
		}

		public byte[] doDecrypt(byte[] encrypted) {
			return run(Cipher.DECRYPT_MODE, encrypted);
		}

		private byte[] run(int mode, byte[] input) {
			try {
				// A new Cipher per call, since a Cipher holds state and is not meant to be shared
				// between threads.
				Cipher cipher = Cipher.getInstance(transformation);
				SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
				if (iv == null) {
					cipher.init(mode, keySpec);
				} else {
					cipher.init(mode, keySpec, new IvParameterSpec(iv));
				}
				return cipher.doFinal(input);
			} catch (Exception e) {
				throw new RuntimeException(TAG + ": " + transformation + " failed", e);
			}
		}
	}
}
