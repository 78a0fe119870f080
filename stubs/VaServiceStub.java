/*
 * Local JDK HttpServer answering on every path, with the last path segment as the method name. The
 * form body after its first '=' is URL-decoded and parsed as request XML. The result element goes
 * back as escaped text inside a namespaced methodResponse/return wrapper. A Refusal becomes its
 * status plus PkiDesc, success gives 00, and any other failure, including an unknown method,
 * reaches the handler as IOException.
 */
import static com.alvivel.va.util.AbstractXmlConvertor.*;

import com.alvivel.va.vo.PkiVo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * VA Web服务的替身（stand-in），不是真正的证书验证服务：供测试及示例使用。
 * 在本机任意路径下应答 verify、parseCert、verifySecondCert 三个方法，
 * 结果由请求算出：证书须在检查日期有效并由启动时给出的CA签发。
 */
public class VaServiceStub {
	private static final String NS = "http://server.ws.va.alvivel.com";
	private static final String[] AUTH_FIELDS = {"AccessIdentifer", "AffiliatedGroupName", "Role", "Group"};

	/**
	 * @param args 端口、CA证书文件（PEM或DER）
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), (X509Certificate)factory().generateCertificate(new FileInputStream(args[1])));
		System.out.println("VA service stand-in on port " + server.getAddress().getPort());
	}

	/**
	 * 启动服务
	 * @param port 端口，0表示任一空闲端口
	 * @param ca   签发所验证证书的CA
	 */
	public static HttpServer start(int port, X509Certificate ca) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String method = path.substring(path.lastIndexOf('/') + 1);
			byte[] answer;
			try {
				String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				Element request = DocumentHelper.parseText(URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8")).getRootElement();
				Document response = DocumentHelper.createDocument();
				response.addElement("ns:" + method + "Response", NS).addElement("ns:return").setText(answer(method, request, ca).asXML());
				answer = response.asXML().getBytes("UTF-8");
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Element answer(String method, Element request, X509Certificate ca) throws Exception {
		Element result = DocumentHelper.createElement("verifySecondCert".equals(method) ? "VerifySecondCertResult" : "VerifyCertResult");
		Element status = result.addElement("PkiStatus");
		try {
			switch (method) {
			case "verify":
				pkiVoToElement(result, toPkiVo(verify(request, ca)));
				break;
			case "parseCert":
				pkiVoToElement(result, toPkiVo(certificate(request.getTextTrim(), null)));
				break;
			case "verifySecondCert":
				verifySecondCert(request, result);
				break;
			default:
				throw new IllegalArgumentException("unknown method " + method);
			}
			status.setText("00");
		} catch (Refusal r) {
			status.setText(r.status);
			addElement(result, "PkiDesc", r.getMessage());
		}
		return result;
	}

	/**
	 * 证书认证：所选证书须在检查日期（没有时为今天）有效并由CA签发
	 */
	private static X509Certificate verify(Element request, X509Certificate ca) throws Refusal {
		String content = getElementText(request, "Content");
		Date checkDate;
		try {
			checkDate = content == null ? new Date() : Date.from(LocalDate.parse(content).atStartOfDay(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			throw new Refusal("03", "bad check date: " + content);
		}
		X509Certificate cert = certificate(getElementText(request, "SignedData"), getElementText(request, "SignedCertIndex"));
		if (checkDate.before(cert.getNotBefore())) {
			throw new Refusal("04", "certificate not yet valid on " + checkDate);
		}
		if (checkDate.after(cert.getNotAfter())) {
			throw new Refusal("05", "certificate expired on " + checkDate);
		}
		try {
			cert.verify(ca.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new Refusal("06", "certificate not signed by the CA: " + e.getMessage());
		}
		return cert;
	}

	/**
	 * 读出证书或PKCS#7证书链（Base64），取第index个（没有时为第一个）
	 */
	private static X509Certificate certificate(String base64, String index) throws Refusal {
		List<Certificate> certs;
		try {
			certs = new ArrayList<Certificate>(factory().generateCertificates(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))));
		} catch (Exception e) {
			throw new Refusal("01", "unreadable certificate data: " + e.getMessage());
		}
		int i = index == null ? 0 : Integer.parseInt(index);
		if (i < 0 || i >= certs.size()) {
			throw new Refusal("02", "certificate index " + i + " out of range, " + certs.size() + " certificates");
		}
		return (X509Certificate)certs.get(i);
	}

	private static PkiVo toPkiVo(X509Certificate cert) {
		PkiVo pkiVo = new PkiVo();
		pkiVo.setCertificate(cert);
		pkiVo.setSubjectDn(cert.getSubjectX500Principal().getName());
		pkiVo.setIssuerDn(cert.getIssuerX500Principal().getName());
		pkiVo.setSerialNumber(cert.getSerialNumber().toString());
		pkiVo.setNotBefore(cert.getNotBefore().toInstant().toString());
		pkiVo.setNotAfter(cert.getNotAfter().toInstant().toString());
		return pkiVo;
	}

	/**
	 * 属性证书验证：须由所附颁发者证书的密钥签名且现在有效；每个属性值为四个UTF8String的SEQUENCE
	 */
	private static void verifySecondCert(Element request, Element result) throws Exception {
		X509AttributeCertificateHolder attributeCert;
		try {
			attributeCert = new X509AttributeCertificateHolder(Base64.getMimeDecoder().decode(getElementText(request, "AttributeCertData")));
		} catch (Exception e) {
			throw new Refusal("01", "unreadable attribute certificate: " + e.getMessage());
		}
		X509Certificate issuer = elementToPkiVo(request, factory()).getCertificate();
		if (!attributeCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()))) {
			throw new Refusal("06", "attribute certificate not signed by " + issuer.getSubjectX500Principal().getName());
		}
		if (!attributeCert.isValidOn(new Date())) {
			throw new Refusal("07", "attribute certificate not valid now");
		}
		addElement(result, "AuthorizedIdentity", attributeCert.getHolder().getEntityNames()[0].toString());
		Element authHash = result.addElement("AuthHash");
		for (Attribute attribute : attributeCert.getAttributes()) {
			for (ASN1Encodable value : attribute.getAttributeValues()) {
				ASN1Sequence auth = ASN1Sequence.getInstance(value);
				Element element = authHash.addElement("Auth");
				for (int i = 0; i < AUTH_FIELDS.length; i++) {
					addElement(element, AUTH_FIELDS[i], auth.getObjectAt(i).toString());
				}
			}
		}
	}

	private static CertificateFactory factory() throws GeneralSecurityException {
		return CertificateFactory.getInstance("X.509");
	}

	/** 服务拒绝：处理状态及说明 */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		private final String status;

		Refusal(String status, String desc) {
			super(desc);
			this.status = status;
		}
	}
}
