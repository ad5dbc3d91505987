package com.valsadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The QR payload of the join-by-QR job: DES, then hex, and back. */
public class DesCipherTest {
	@Test
	public void qrPayloadRoundTripsThroughHex() throws Exception {
		String json = "{\"conn_ssid\":\"abc-a2adp\",\"conn_ip\":\"127.0.0.1\",\"conn_port\":18988}";
		String hex = new DesCipher().encryptToHex(json);
		assertTrue(hex.matches("[0-9a-f]+"));
		assertEquals(0, hex.length() % 16);
		assertEquals(json, new DesCipher().decryptFromHex(hex));
	}

	@Test
	public void hexKeepsLeadingZerosOfNegativeBytes() {
		byte[] bytes = { 0, 5, -1, -128, 127 };
		String hex = DesCipher.toHex(bytes);
		assertEquals("0005ff807f", hex);
		assertEquals(java.util.Arrays.toString(bytes), java.util.Arrays.toString(DesCipher.fromHex(hex)));
	}

	@Test
	public void anotherKeyDoesNotReadThePayload() throws Exception {
		String hex = new DesCipher("key-one!").encryptToHex("secret payload");
		String read;
		try {
			read = new DesCipher("key-two!").decryptFromHex(hex);
		} catch (javax.crypto.BadPaddingException e) {
			read = null;
		}
		assertNotEquals("secret payload", read);
	}
}
