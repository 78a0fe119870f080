/*
 * Tests XmlConvertorClient's static XML conversions with no server. A refused status must raise
 * VaException whose code is the status and whose arguments are status and description. A result
 * under a different root element must throw even with status 00. The optional verify type and
 * chain index must be written only by the overload that takes them.
 */
package com.alvivel.va.ws.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvivel.va.exception.VaException;

import org.junit.Test;

public class XmlConvertorClientTest {

	@Test
	public void refusedResultThrowsVaExceptionWithStatusAndDescription() {
		try {
			XmlConvertorClient.xmlToVerifyCertResult("<VerifyCertResult><PkiStatus>05</PkiStatus><PkiDesc>expired</PkiDesc></VerifyCertResult>");
			fail();
		} catch (VaException e) {
			assertEquals("05", e.getCode());
			assertArrayEquals(new String[] {"05", "expired"}, e.getArgs());
		}
	}

	@Test(expected = RuntimeException.class)
	public void otherRootElementThrows() {
		XmlConvertorClient.xmlToVerifyCertResult("<VerifySecondCertResult><PkiStatus>00</PkiStatus></VerifySecondCertResult>");
	}

	@Test
	public void verifyTypeAndIndexAreWrittenOnlyWhenGiven() {
		String plain = XmlConvertorClient.verifyCertToXml("2026-01-01", "MIIB");
		assertFalse(plain.contains("VerifyType"));
		assertFalse(plain.contains("SignedCertIndex"));
		String full = XmlConvertorClient.verifyCertToXml('1', "2026-01-01", "MIIB", 2);
		assertTrue(full.contains("<VerifyType>1</VerifyType>"));
		assertTrue(full.contains("<SignedCertIndex>2</SignedCertIndex>"));
	}
}
