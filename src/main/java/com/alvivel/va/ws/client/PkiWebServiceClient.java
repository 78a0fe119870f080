/*
 * Sends certificate verification, certificate parsing and attribute certificate requests over HTTP
 * to a remote service and turns the replies into result objects. Each request's XML is built by
 * XmlConvertorClient and handed to post. post form-posts it as args0 to vaServiceUrl plus the
 * operation name and extracts the text of the reply's return element. That text is parsed back by
 * XmlConvertorClient. The only state is vaServiceUrl, which must be set by constructor or setter
 * before any request.
 */
package com.alvivel.va.ws.client;

import com.alvivel.va.exception.VaException;
import com.alvivel.va.service.PkiRmiService;
import com.alvivel.va.vo.PkiVo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 证书验证服务Web客户端
 */
public class PkiWebServiceClient implements PkiRmiService {
	/**
	 * Base address for every request: post appends a slash and the operation name, so a value
	 * ending in a slash yields a double slash in the request URL.
	 */
	private String vaServiceUrl;

	public void setVaServiceUrl(String vaServiceUrl) {
		this.vaServiceUrl = vaServiceUrl;
	}
	
	public PkiWebServiceClient(){
		
	}
	
	public PkiWebServiceClient(String vaServiceUrl){
		this.vaServiceUrl = vaServiceUrl;
	}
	
	/**
	 * 证书认证。
	 * @param checkDate 检查日期。
	 */
	public PkiVo verify(String checkDate, String certStr) throws Exception{
		// The two-argument form of verifyCertToXml passes '0' and -1 on, so neither VerifyType nor
		// SignedCertIndex is sent.
		String verifyCertXml = this.post("verify", "args0", XmlConvertorClient.verifyCertToXml(checkDate, certStr));
		return XmlConvertorClient.xmlToVerifyCertResult(verifyCertXml);
	}
	
	public PkiVo verify(String checkDate, String certStr, Object pkiInfo) throws Exception{
		return null;
	}
	
	public PkiVo verify(char verifyType, String checkDate, String certStr) throws Exception {
		// A verifyType of '0' is treated as absent and leaves VerifyType out of the request.
		String verifyCertXml = this.post("verify", "args0", XmlConvertorClient.verifyCertToXml(verifyType, checkDate, certStr));
		return XmlConvertorClient.xmlToVerifyCertResult(verifyCertXml);
	}

	public PkiVo verify(char verifyType, String checkDate, String certStr, Object pkiInfo) throws Exception {
		return null;
	}

	/**
	 * Declares no checked exceptions: a VaException raised for a non-"00" status passes through
	 * unchanged, and any other failure is wrapped in RuntimeException. An index of -1 leaves
	 * SignedCertIndex out.
	 */
	public PkiVo verify(char verifyType, String checkDate, String certStr, int index) {
		try {
			String verifyCertXml = this.post("verify", "args0", XmlConvertorClient.verifyCertToXml(verifyType, checkDate, certStr, index));
			return XmlConvertorClient.xmlToVerifyCertResult(verifyCertXml);
		}catch(VaException ve){
			throw ve;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public PkiVo verify(char verifyType, String checkDate, String certStr, int index, Object pkiInfo) {
		return null;
	}
	
	/**
	 * 证书解析
	 * @param cert
	 * @return
	 */
	public PkiVo parseCert(X509Certificate cert) {
		try {
			// The parseCert reply uses the same VerifyCertResult format as verify. A null cert
			// gives null request XML, which URLEncoder.encode rejects, so the call ends in a
			// RuntimeException rather than returning null.
			String returnXml = this.post("parseCert", "args0", XmlConvertorClient.certDataToXml(cert));
			return XmlConvertorClient.xmlToVerifyCertResult(returnXml);
		}catch(VaException ve){
			throw ve;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 证书解析
     * @param x509CertData
     * @return
     */
	public PkiVo parseCert(byte[] x509CertData) {
		try {
			String returnXml = this.post("parseCert", "args0", XmlConvertorClient.certDataToXml(x509CertData));
			return XmlConvertorClient.xmlToVerifyCertResult(returnXml);
		}catch(VaException ve){
			throw ve;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 验证属性证书
	 * @param x509AttributeCertData 属性证书
	 * @param pkiVo    属性证书颁发者数字证书验证结果
	 * @return
	 */
	public Object[] verifySecondCertByService(String x509AttributeCertData, PkiVo pkiVo) {
		try {
			// The result array holds the authorized identity string at index 0 and the list of
			// AttributeCertAuthVo at index 1.
			String returnXml = this.post("verifySecondCert", "args0", XmlConvertorClient.verifySecondCertToXml(x509AttributeCertData, pkiVo));
			return XmlConvertorClient.xmlToVerifySecondCertResult(returnXml);
		}catch(VaException ve){
			throw ve;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object[] verifySecondCertByService(String x509AttributeCertData, PkiVo pkiVo, Object pkiInfo) {
		return null;
	}
	
	/**
	 * 验证属性证书
	 * @param x509AttributeCertData 属性证书
	 * @param pkiVo    属性证书颁发者数字证书验证结果
	 * @return
	 */
	public Object[] verifySecondCert(String x509AttributeCertData, PkiVo pkiVo) {
		try {
			// Sends exactly the same request as verifySecondCertByService.
			String returnXml = this.post("verifySecondCert", "args0", XmlConvertorClient.verifySecondCertToXml(x509AttributeCertData, pkiVo));
			return XmlConvertorClient.xmlToVerifySecondCertResult(returnXml);
		}catch(VaException ve){
			throw ve;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object[] verifySecondCert(String x509AttributeCertData, PkiVo pkiVo, Object pkiInfo) {
		return null;
	}
	
	/**
	 * 提交请求
	 * @param methodName 方法名称
	 * @param params     参数名称
	 * @param xml        参数
	 * @return
	 */
	private String post(String methodName, String params, String xml){
		// Kept outside the try so the finally block can close whatever was opened before a
		// failure.
		OutputStreamWriter out = null;
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		try {
			// With operation verify, a base of base/svc becomes base/svc/verify.
			URL url = new URL(this.vaServiceUrl + "/" + methodName);
			URLConnection conn = url.openConnection();
			// Must precede getOutputStream; for an HTTP connection, writing a body makes the
			// request a POST.
			conn.setDoOutput(true);
			if(params != null){
				out = new OutputStreamWriter(conn.getOutputStream());
				StringBuffer paramStr = new StringBuffer();
				// Form-encoded body, so the XML's "<?xml" starts out as "%3C%3Fxml" after args0=.
				paramStr.append(params).append("=").append(URLEncoder.encode(xml, "UTF-8"));
				out.write(paramStr.toString());
				out.flush();
				// Closing the writer completes the request body before the response is requested.
				out.close();
			}
			
			in = conn.getInputStream();
			bout = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, ending the copy loop.
			while((len = in.read(data)) > 0){
				bout.write(data, 0, len);
			}
			bout.close();
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			String returnXml = bout.toString("UTF-8");
			return parseReturnValue(returnXml);
		}catch(Exception ex){
			// Every failure, parse errors included, becomes a RuntimeException, so no VaException
			// ever leaves post.
			throw new RuntimeException(ex);
		}finally{
			if(out != null){
				try {out.close(); }catch(Exception e){}
			}
			if(bout != null){
				try{bout.close(); }catch(Exception e){}
			}
			if(in != null){
				try {in.close(); }catch(Exception e){}
			}
		}
	}
	
	/**
	 * Looks only at direct children of the reply's root. It returns null when there is no return
	 * element, which makes both result parsers return null.
	 */
	private static String parseReturnValue(String soapMessage) throws DocumentException, SAXException{
		SAXReader saxReader = new SAXReader();
		// External entities are turned off so entity declarations in the reply cannot pull in
		// outside content.
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = saxReader.read(new StringReader(soapMessage));
		Element root = document.getRootElement();
		return root.elementTextTrim("return");
	}
}
