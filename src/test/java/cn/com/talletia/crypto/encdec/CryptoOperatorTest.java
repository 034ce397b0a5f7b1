/*
 * Checks CryptoOperator round trips for rabin and DES with multi-block and empty text. It also
 * checks that a private key refuses a rabin ciphertext made for a different modulus. Fresh 256-bit
 * primes congruent to 3 mod 4 are drawn for each key, as the (p+1)/4 root exponent requires.
 */
package cn.com.talletia.crypto.encdec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;

public class CryptoOperatorTest {
	private static final SecureRandom RANDOM = new SecureRandom();

	private static BigInteger prime3mod4() {
		BigInteger p;
		do {
			p = BigInteger.probablePrime(256, RANDOM);
		} while (p.intValue() % 4 != 3);
		return p;
	}

	private static CryptoOperator operator(String algo) {
		CryptoOperator opr = new CryptoOperator();
		opr.setAlgo(algo);
		return opr;
	}

	@Test
	public void emptyAndMultiBlockTextsRoundTrip() {
		BigInteger p = prime3mod4(), q = prime3mod4();
		String pub = p.multiply(q).toString(16);
		String pri = p.toString(16) + "," + q.toString(16);
		StringBuilder longText = new StringBuilder();
		// Twenty segments of 20 or 21 UTF-8 bytes each total 410 bytes, which span eight 56-byte
		// rabin blocks.
		for (int i = 0; i < 20; i++) {
			longText.append("渠道报文 body ").append(i).append(';');
		}

		// Upper-case names still select the algorithms because the match ignores case.
		CryptoOperator rabin = operator("RABIN");
		String cipher = rabin.encrypt(longText.toString(), pub);
		// Eight 64-byte blocks make 512 bytes, above the four-block minimum checked here.
		assertTrue(Base64.getDecoder().decode(cipher).length >= 4 * 64);
		assertEquals(longText.toString(), rabin.decrypt(cipher, pri));
		assertEquals("", rabin.decrypt(rabin.encrypt("", pub), pri));

		CryptoOperator des = operator("DES");
		assertEquals(longText.toString(), des.decrypt(des.encrypt(longText.toString(), "12345678"), "12345678"));
		assertEquals("", des.decrypt(des.encrypt("", "12345678"), "12345678"));
	}

	@Test
	public void rabinRejectsCipherOfAnotherKey() {
		BigInteger p = prime3mod4(), q = prime3mod4();
		String cipher = operator("rabin").encrypt("报文", prime3mod4().multiply(prime3mod4()).toString(16));
		try {
			// Either the length check or the failed root search throws IllegalArgumentException; a
			// successful decrypt fails the test.
			operator("rabin").decrypt(cipher, p.toString(16) + "," + q.toString(16));
			fail("decrypted a cipher made for another key");
		} catch (IllegalArgumentException expected) {
		}
	}
}
