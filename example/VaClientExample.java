/*
 * Calls the service in a fixed order: parseCert, then verify. The PkiVo returned by verify is the
 * only certificate input the attribute check gets besides the attribute data. Each PkiVo goes
 * through print, and a VaException from any call ends the run with its code and arguments.
 */
import com.alvivel.va.exception.VaException;
import com.alvivel.va.vo.AttributeCertAuthVo;
import com.alvivel.va.vo.PkiVo;
import com.alvivel.va.ws.client.PkiWebServiceClient;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * 示例：VaClientExample &lt;serviceUrl&gt; &lt;checkDate&gt; &lt;certFile&gt; [&lt;attributeCertFile&gt;]
 * 解析并验证证书（PEM或DER），给出属性证书（DER）时再以验证结果验证属性证书。
 */
public class VaClientExample {
	/**
	 * The suppression covers the cast of result[1] to a list of AttributeCertAuthVo, which an
	 * Object array cannot type.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		PkiWebServiceClient client = new PkiWebServiceClient(args[0]);
		X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(args[2]));
		try {
			print("parseCert", client.parseCert(cert));
			PkiVo pkiVo = client.verify(args[1], Base64.getEncoder().encodeToString(cert.getEncoded()));
			print("verify", pkiVo);
			if (args.length > 3) {
				// The attribute file's bytes are Base64-encoded as they stand, so the file must
				// already be DER; a PEM file would be encoded a second time.
				Object[] result = client.verifySecondCert(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[3]))), pkiVo);
				System.out.println("authorized identity: " + result[0]);
				for (AttributeCertAuthVo auth : (List<AttributeCertAuthVo>)result[1]) {
					System.out.println("  " + auth.getAccessIdentifer() + ", " + auth.getAffiliatedGroupName() + ", " + auth.getRole() + ", " + auth.getGroup());
				}
			}
		} catch (VaException e) {
			// Only VaException is caught here; file, certificate parsing and other errors leave
			// main as its declared Exception.
			System.out.println("VaException " + e.getCode() + " " + Arrays.toString(e.getArgs()));
		}
	}

	private static void print(String name, PkiVo pkiVo) {
		System.out.println(name + ": " + pkiVo.getSubjectDn() + ", issuer " + pkiVo.getIssuerDn() + ", serial " + pkiVo.getSerialNumber()
				+ ", valid " + pkiVo.getNotBefore() + " to " + pkiVo.getNotAfter());
	}
}
