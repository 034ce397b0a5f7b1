/*
 * Encrypts and decrypts UTF-8 text with either DES or a Rabin scheme, and carries all ciphertext
 * as Base64. The algorithm is chosen by the algo string, which must be set through setAlgo before
 * either public method is called. With any other value the public methods throw
 * IllegalArgumentException. Rabin splits the plaintext into padded blocks and squares each block
 * modulo n. On decryption it computes the four square roots from the prime factors and keeps the
 * first whose head, length and tail check out.
 */
package cn.com.talletia.crypto.encdec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * des与rabin加解密，密文均为Base64。
 * des：密钥取密钥串的前8个字节，DES/ECB/PKCS5Padding。
 * rabin：公钥为模数n=p*q的十六进制，私钥为"p,q"的十六进制，p、q均为模4余3的素数。
 */
public class CryptoOperator {

	/**
	 * Both names are matched against algo ignoring case, so "DES" and "Rabin" select them too.
	 */
	private static final String ALGO_DES = "des";
	private static final String ALGO_RABIN = "rabin";

	//rabin分组格式：0x01 + 两字节明文长度 + 明文（补0到定长）+ 固定尾，分组比n短一个字节；
	//定长使m^2必大于n，解密时据头尾从四个平方根中选出明文
	private static final byte BLOCK_HEAD = 0x01;
	/**
	 * The four tail bytes let unpad reject the wrong square roots, because a wrong root would have
	 * to match the head, the exact length and all four tail bytes.
	 */
	private static final byte[] BLOCK_TAIL = { 'R', 'B', 'N', '!' };
	private static final int BLOCK_EXTRA = 3 + BLOCK_TAIL.length;//头与长度3字节加尾

	/**
	 * Null until setAlgo is called, and while null every encrypt or decrypt call ends in the
	 * unsupported-algo exception.
	 */
	private String algo;

	public void setAlgo(String algo) {
		this.algo = algo;
	}

	/**
	 * For rabin, key is the modulus n in hex with surrounding whitespace allowed; a non-hex key
	 * makes BigInteger throw NumberFormatException.
	 */
	public String encrypt(String text, String key) {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		if (ALGO_DES.equalsIgnoreCase(algo)) {
			return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, plain, key));
		}
		if (ALGO_RABIN.equalsIgnoreCase(algo)) {
			return Base64.getEncoder().encodeToString(rabinEncrypt(plain, new BigInteger(key.trim(), 16)));
		}
		throw new IllegalArgumentException("unsupported algo: " + algo);
	}

	/**
	 * Whitespace around the Base64 text is trimmed before decoding, and invalid Base64 makes the
	 * decoder throw IllegalArgumentException.
	 */
	public String decrypt(String cipher, String key) {
		byte[] data = Base64.getDecoder().decode(cipher.trim());
		if (ALGO_DES.equalsIgnoreCase(algo)) {
			return new String(des(Cipher.DECRYPT_MODE, data, key), StandardCharsets.UTF_8);
		}
		if (ALGO_RABIN.equalsIgnoreCase(algo)) {
			// The key must contain a comma, or pq[1] throws ArrayIndexOutOfBoundsException;
			// anything after a second comma is ignored.
			String[] pq = key.split(",");
			BigInteger p = new BigInteger(pq[0].trim(), 16);
			BigInteger q = new BigInteger(pq[1].trim(), 16);
			return new String(rabinDecrypt(data, p, q), StandardCharsets.UTF_8);
		}
		throw new IllegalArgumentException("unsupported algo: " + algo);
	}

	/**
	 * Key bytes are cut or zero-padded to exactly 8. For example, "12345678" is used as is, a
	 * 10-byte key loses its last two bytes, and a 5-byte key gets three zero bytes. Any JCE
	 * failure, such as bad padding after a wrong key, is rethrown as IllegalArgumentException.
	 */
	private static byte[] des(int mode, byte[] data, String key) {
		try {
			byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("des " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		}
	}

	//密文每组按n的字节长度写出
	private static byte[] rabinEncrypt(byte[] plain, BigInteger n) {
		// Two 256-bit primes give an n of 511 or 512 bits, so blockLen is 64, each block is 63
		// bytes and dataLen is 63 - 7 = 56 plaintext bytes.
		int blockLen = byteLength(n);
		// The 0xFFFF cap keeps len within the two length bytes; dataLen drops below 1 when n has
		// 64 bits or fewer.
		int dataLen = Math.min(blockLen - 1 - BLOCK_EXTRA, 0xFFFF);
		if (dataLen < 1) {
			throw new IllegalArgumentException("rabin key too short");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty plaintext skips the loop and yields an empty ciphertext, which decrypts back to an
		// empty string.
		for (int off = 0; off < plain.length; off += dataLen) {
			int len = Math.min(dataLen, plain.length - off);
			// The block is one byte shorter than n and leads with 0x01, so m stays below n; unused
			// data bytes between the plaintext and the tail stay zero.
			byte[] block = new byte[blockLen - 1];
			block[0] = BLOCK_HEAD;
			block[1] = (byte) (len >> 8);
			block[2] = (byte) len;
			System.arraycopy(plain, off, block, 3, len);
			System.arraycopy(BLOCK_TAIL, 0, block, block.length - BLOCK_TAIL.length, BLOCK_TAIL.length);
			BigInteger m = new BigInteger(1, block);
			// Every cipher block is exactly blockLen bytes, so decryption can slice the data by
			// that size.
			byte[] c = toFixedLength(m.multiply(m).mod(n), blockLen);
			out.write(c, 0, c.length);
		}
		return out.toByteArray();
	}

	private static byte[] rabinDecrypt(byte[] data, BigInteger p, BigInteger q) {
		// n is rebuilt from p and q, so blockLen matches the encrypting side only when the same
		// modulus was used.
		BigInteger n = p.multiply(q);
		int blockLen = byteLength(n);
		// A length not divisible by blockLen, such as 100 bytes with a 64-byte block, is refused,
		// while empty data passes and yields nothing.
		if (data.length % blockLen != 0) {
			throw new IllegalArgumentException("rabin cipher length does not match key");
		}
		BigInteger four = BigInteger.valueOf(4);
		// With p ≡ 3 (mod 4), c^((p+1)/4) mod p is a square root of c modulo p whenever c is a
		// square; the same holds for q.
		BigInteger pExp = p.add(BigInteger.ONE).divide(four);
		BigInteger qExp = q.add(BigInteger.ONE).divide(four);
		//中国剩余定理系数：a≡1(mod p)且≡0(mod q)，b≡0(mod p)且≡1(mod q)
		BigInteger a = q.multiply(q.modInverse(p));
		BigInteger b = p.multiply(p.modInverse(q));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += blockLen) {
			BigInteger c = new BigInteger(1, Arrays.copyOfRange(data, off, off + blockLen));
			BigInteger mp = c.modPow(pExp, p);
			BigInteger mq = c.modPow(qExp, q);
			// r combines +mp with +mq and s combines +mp with -mq; n-r and n-s are the other two,
			// giving all four roots of c modulo n.
			BigInteger r = a.multiply(mp).add(b.multiply(mq)).mod(n);
			BigInteger s = a.multiply(mp).subtract(b.multiply(mq)).mod(n);
			byte[] block = null;
			for (BigInteger root : new BigInteger[] { r, n.subtract(r), s, n.subtract(s) }) {
				// The true block starts with 0x01, so its toByteArray has exactly blockLen - 1
				// bytes with no sign byte; roots of any other length fail unpad at once.
				block = unpad(root.toByteArray(), blockLen - 1);
				if (block != null) {
					break;
				}
			}
			// If no root matches, the cipher came from another modulus or was altered, and the
			// whole decrypt fails instead of returning partial text.
			if (block == null) {
				throw new IllegalArgumentException("rabin decrypt failed: no root matches");
			}
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	//去掉头尾，格式不符时返回null
	private static byte[] unpad(byte[] block, int length) {
		if (block.length != length || block[0] != BLOCK_HEAD
				|| !Arrays.equals(Arrays.copyOfRange(block, length - BLOCK_TAIL.length, length), BLOCK_TAIL)) {
			return null;
		}
		// The length is the two big-endian bytes after the head; for example, bytes 0x01 0x38 give
		// 312.
		int len = ((block[1] & 0xFF) << 8) | (block[2] & 0xFF);
		// A length beyond the data area (blockLen - 1 - 7) would read into the tail, so such a
		// block is rejected.
		if (len > length - BLOCK_EXTRA) {
			return null;
		}
		return Arrays.copyOfRange(block, 3, 3 + len);
	}

	private static int byteLength(BigInteger n) {
		// Rounds bits up to whole bytes: 511 and 512 bits give 64, and 513 gives 65.
		return (n.bitLength() + 7) / 8;
	}

	private static byte[] toFixedLength(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		byte[] fixed = new byte[length];
		// Keeps the low-order bytes and right-aligns them. A 65-byte array with a leading zero
		// sign byte loses that byte, and a 62-byte value gets two leading zeros.
		int copy = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - copy, fixed, length - copy, copy);
		return fixed;
	}
}
