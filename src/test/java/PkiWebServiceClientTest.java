/*
 * Exercises PkiWebServiceClient end to end against VaServiceStub on a free local port. Before all
 * tests, EC keys and certificates valid from 2020 to 2030 are built once and shared through static
 * fields; after them the server is stopped. Each test makes client calls and checks either fields
 * of the returned PkiVo or the status code in a VaException. Check dates are fixed strings inside
 * or outside that window, so results do not depend on today, except for the attribute certificate,
 * whose window is built around the current time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alvivel.va.exception.VaException;
import com.alvivel.va.vo.AttributeCertAuthVo;
import com.alvivel.va.vo.PkiVo;
import com.alvivel.va.ws.client.PkiWebServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PkiWebServiceClientTest {
	private static KeyPair caKeys;
	private static KeyPair userKeys;
	private static X509Certificate ca;
	private static X509Certificate user;
	private static HttpServer server;
	private static PkiWebServiceClient client;

	@BeforeClass
	public static void start() throws Exception {
		// One generator yields two independent EC key pairs; the CA's private key signs both
		// certificates.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		caKeys = generator.generateKeyPair();
		userKeys = generator.generateKeyPair();
		// The CA certificate is self-signed with serial 1. The user certificate holds the user's
		// public key but is signed with the CA key, so the stub's check against the CA passes. Its
		// serial 2 comes back as "2".
		ca = certificate("CN=Test CA", caKeys, caKeys.getPrivate(), 1);
		user = certificate("CN=Test User", userKeys, caKeys.getPrivate(), 2);
		// Port 0 lets the system pick a free port, and the actual port is read back to build the
		// client URL.
		server = VaServiceStub.start(0, ca);
		client = new PkiWebServiceClient("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void verifyGivesTheCertificateInsideItsValidity() throws Exception {
		// 2025-06-01 lies between notBefore 2020-01-01 and notAfter 2030-01-01, so verification
		// succeeds.
		PkiVo pkiVo = client.verify("2025-06-01", base64(user.getEncoded()));
		assertEquals("CN=Test User", pkiVo.getSubjectDn());
		assertEquals("2", pkiVo.getSerialNumber());
	}

	@Test
	public void verifyAfterTheEndIsRefused() throws Exception {
		try {
			// 2031-01-01 is after notAfter 2030-01-01, which the stub refuses with status "05".
			client.verify("2031-01-01", base64(user.getEncoded()));
			fail();
		} catch (VaException e) {
			assertEquals("05", e.getCode());
		}
	}

	@Test
	public void verifyPicksTheChainIndex() throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// Both certificates are packed as a PKCS#7 SignedData with no content and no signer. The
		// data string therefore holds a chain, and index 1 is expected to select the CA
		// certificate, which also passes the CA signature check because it is self-signed.
		generator.addCertificates(new JcaCertStore(Arrays.asList(user, ca)));
		byte[] chain = generator.generate(new CMSAbsentContent()).getEncoded();
		assertEquals("CN=Test CA", client.verify('1', "2025-06-01", base64(chain), 1).getSubjectDn());
	}

	@Test
	public void parseCertGivesSubjectIssuerAndValidity() {
		PkiVo pkiVo = client.parseCert(user);
		assertEquals("CN=Test User", pkiVo.getSubjectDn());
		assertEquals("CN=Test CA", pkiVo.getIssuerDn());
		// Dates come back as UTC instants, matching the Instant values the certificate was built
		// with.
		assertEquals("2020-01-01T00:00:00Z", pkiVo.getNotBefore());
		assertEquals("2030-01-01T00:00:00Z", pkiVo.getNotAfter());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void verifySecondCertGivesIdentityAndAuthorizations() throws Exception {
		// The verified user certificate becomes the issuer that the attribute certificate's
		// signature is checked against.
		PkiVo issuer = client.verify("2025-06-01", base64(user.getEncoded()));
		Object[] result = client.verifySecondCert(attributeCert(userKeys.getPrivate()), issuer);
		assertEquals("CN=Holder", result[0]);
		List<AttributeCertAuthVo> auths = (List<AttributeCertAuthVo>)result[1];
		assertEquals(2, auths.size());
		assertEquals("id1", auths.get(0).getAccessIdentifer());
		assertEquals("group1", auths.get(0).getAffiliatedGroupName());
		assertEquals("role1", auths.get(0).getRole());
		assertEquals("g1", auths.get(0).getGroup());
		assertEquals("id2", auths.get(1).getAccessIdentifer());
		try {
			// Signed with the CA key instead of the user key, the signature no longer verifies
			// under the user certificate, and the stub refuses it with "06".
			client.verifySecondCert(attributeCert(caKeys.getPrivate()), issuer);
			fail();
		} catch (VaException e) {
			assertEquals("06", e.getCode());
		}
	}

	private static X509Certificate certificate(String subject, KeyPair keys, PrivateKey signer, long serial) throws Exception {
		// Every certificate names CN=Test CA as issuer whatever key signs it; only the signer
		// argument decides which public key its signature verifies under.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(serial),
				Date.from(Instant.parse("2020-01-01T00:00:00Z")), Date.from(Instant.parse("2030-01-01T00:00:00Z")), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	/** 由 CN=Test User 颁发给 CN=Holder、含两项授权的属性证书 */
	private static String attributeCert(PrivateKey signer) throws Exception {
		// Validity runs from one minute before to one minute after now, so the stub's current-time
		// check passes only while that window lasts.
		long now = System.currentTimeMillis();
		X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(new X500Name("CN=Holder")),
				new AttributeCertificateIssuer(new X500Name("CN=Test User")), BigInteger.ONE, new Date(now - 60000), new Date(now + 60000));
		ASN1Encodable[] auths = new ASN1Encodable[2];
		// i runs 1 and 2, so each value is a SEQUENCE of four UTF8 strings such as id1, group1,
		// role1, g1. The assertions read them back in that order.
		for (int i = 1; i <= 2; i++) {
			auths[i - 1] = new DERSequence(new ASN1Encodable[] {new DERUTF8String("id" + i), new DERUTF8String("group" + i), new DERUTF8String("role" + i), new DERUTF8String("g" + i)});
		}
		// Both values go into a single attribute; each value becomes one authorization, which is
		// why two are expected.
		builder.addAttribute(new ASN1ObjectIdentifier("1.2.3.4"), auths);
		return base64(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded());
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
