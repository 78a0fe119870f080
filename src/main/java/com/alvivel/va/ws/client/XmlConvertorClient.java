/*
 * Builds the request XML documents sent by PkiWebServiceClient and parses the result XML it gets
 * back. Requests are created with dom4j's DOM document factory, each under its own root element in
 * one shared namespace, and child elements are added through helpers inherited from
 * AbstractXmlConvertor. Results are read with a SAXReader that has external entities turned off.
 * Both result parsers check the root name and treat a PkiStatus of "00" as success; any other
 * status raises VaException with the status and PkiDesc, while other failures become
 * RuntimeException. A lazily created X.509 CertificateFactory is cached statically for turning
 * results into PkiVo.
 */
package com.alvivel.va.ws.client;

import com.alvivel.va.exception.VaException;
import com.alvivel.va.util.AbstractXmlConvertor;
import com.alvivel.va.vo.AttributeCertAuthVo;
import com.alvivel.va.vo.PkiVo;

import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;

import java.util.Base64;

/**
 * 将请求生成XML格式或XML字符串转换成相应对象
 */
public class XmlConvertorClient extends AbstractXmlConvertor{
	/**
	 * Created on the first successful verify or parseCert result and then reused by every later
	 * call.
	 */
	private static CertificateFactory certificateFactory = null;

	/**
	 * 证书认证
	 * @param checkDate 检查日期
	 * @param cert      证书
	 * @return
	 */
	public static String verifyCertToXml(String checkDate, String cert){
		// '0' and -1 are the "omit" markers, so the request carries only Content and SignedData.
		return verifyCertToXml('0', checkDate, cert, -1);
	}
	
	/**
	 * 将XML结果转换成相应值
	 * @param xml	XML
	 * @return 
	 */
	public static PkiVo xmlToVerifyCertResult(String xml){
		// A null xml, which post produces when the reply has no return element, yields null
		// instead of an error. The root must be VerifyCertResult for both verify and parseCert
		// replies.
		if(xml == null) return null;
		try{
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(new StringReader(xml));
			Element root = document.getRootElement();
			if(!"VerifyCertResult".equals(root.getName())){
				throw new RuntimeException("xml to verify, parseCert XML result format error:" + xml);
			}
			String pkiStatus = getElementText(root, "PkiStatus");//处理过程状态
			// With a status of 01, for example, a VaException is thrown with code 01 and arguments
			// {01, PkiDesc text}.
			if(!"00".equals(pkiStatus)){
				String errorMsg = getElementText(root, "PkiDesc");
				throw new VaException(pkiStatus, "errors.certificate.response", new String[]{pkiStatus, errorMsg});
			}
			return elementToPkiVo(root, getCertificateFactory());
		}catch(VaException ve){
			// Rethrown as is so the general catch below does not wrap it.
			throw ve;
		}catch(Exception e){
			throw new RuntimeException("convert xml to verify, parseCert result error:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 转换认证请求（签名验证）
	 * @param verifyType 签名验证类型
	 * @param checkDate  检查日期
	 * @param cert       证书字符串
	 * @return
	 */
	public static String verifyCertToXml(char verifyType, String checkDate, String cert){
		return verifyCertToXml(verifyType, checkDate, cert, -1);
	}
	
	/**
	 * 转换认证请求（签名验证）
	 * @param verifyType     签名验证类型，'0'表示不提交
	 * @param checkDate      检查日期
	 * @param cert           证书字符串
	 * @param certChainIndex 证书链验证所选（证书），-1表示不提交
	 * @return
	 */
	public static String verifyCertToXml(char verifyType, String checkDate, String cert, int certChainIndex){
		try{
			DocumentFactory df = DOMDocumentFactory.getInstance();
			Document doc = df.createDocument("utf-8");
			Element root = doc.addElement("VerifyData", "http://server.ws.va.alvivel.com");
			if(verifyType != '0'){
				addElement(root, "VerifyType", verifyType);
			}
			// The check date travels in Content and the certificate string in SignedData.
			addElement(root, "Content", checkDate);
			addElement(root, "SignedData", cert);
			// Only -1 is skipped; 0 and every other index, negatives included, are sent.
			if(certChainIndex != -1){
				addElement(root, "SignedCertIndex", certChainIndex);
			}
			return doc.asXML();
		}catch(Exception e){
			throw new RuntimeException("convert verifyData to xml error:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 证书解析
	 * @param cert
	 * @return
	 */
	public static String certDataToXml(X509Certificate cert){
		// A null cert returns null; otherwise its DER encoding is passed to the byte-array form.
		if(cert == null) return null;
		try{
			return certDataToXml(cert.getEncoded());
		}catch(CertificateEncodingException e){
			throw new RuntimeException("convert cert to xml error:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 证书解析
	 * @param x509CertData
	 * @return
	 */
	public static String certDataToXml(byte[] x509CertData){
		if(x509CertData == null) return null;
		try{
			DocumentFactory df = DOMDocumentFactory.getInstance();
			Document doc = df.createDocument("utf-8");
			Element root = doc.addElement("CertData", "http://server.ws.va.alvivel.com");
			// The MIME encoder breaks output into CRLF-separated lines of at most 76 characters,
			// so the root text contains line breaks.
			root.setText(Base64.getMimeEncoder().encodeToString(x509CertData));
			return doc.asXML();
		}catch(Exception e){
			throw new RuntimeException("convert cert to xml error:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 将验证数字证书结果及属性证书转换成XML（属性证书验证）
	 * @param x509AttributeCertData
	 * @param pkiVo
	 * @return
	 */
	public static String verifySecondCertToXml(String x509AttributeCertData, PkiVo pkiVo){
		try{
			DocumentFactory df = DOMDocumentFactory.getInstance();
			Document doc = df.createDocument("utf-8");
			Element root = doc.addElement("VerifySecondCert", "http://server.ws.va.alvivel.com");
			addElement(root, "AttributeCertData", x509AttributeCertData);
			
			// pkiVoToElement writes the issuer certificate's result into the same root after
			// AttributeCertData.
			pkiVoToElement(root, pkiVo);
			System.out.println("=============================verifySecondCertToXml=============================");
			System.out.println(doc.asXML());
			System.out.println("=============================verifySecondCertToXml=============================");
			return doc.asXML();
		}catch(Exception e){
			throw new RuntimeException("convert verifySecondCert to xml error:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 将属性证书验证结果XML转换成授权身份及授权列表
	 * @param xml
	 * @return
	 */
	public static Object[] xmlToVerifySecondCertResult(String xml) {
		// Returns a two-element array: the AuthorizedIdentity text, then a List of
		// AttributeCertAuthVo.
		if(xml == null) return null;
		try{
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(new StringReader(xml));
			Element root = document.getRootElement();
			if(!"VerifySecondCertResult".equals(root.getName())){
				throw new RuntimeException("verifySecondCertResult XML format error:" + xml);
			}
			//处理过程状态
			String pkiStatus = getElementText(root, "PkiStatus");
			if(!"00".equals(pkiStatus)){
				String errorMsg = getElementText(root, "PkiDesc");
				throw new VaException(pkiStatus, "errors.certificate.response", new String[]{pkiStatus, errorMsg});
			}
			String authorizedIdentity = getElementText(root, "AuthorizedIdentity");
			List<AttributeCertAuthVo> authHashs = new ArrayList<AttributeCertAuthVo>();
			// With no AuthHash element the list stays empty rather than null.
			Element authHashElement = getElement(root, "AuthHash");
			if(authHashElement != null){
				// Every child of AuthHash, whatever its name, becomes one AttributeCertAuthVo, so
				// three children give a list of three.
				Iterator<Element> iterator = authHashElement.elementIterator();
				while(iterator.hasNext()){
					Element element = iterator.next();
					AttributeCertAuthVo authHash = new AttributeCertAuthVo();
					authHash.setAccessIdentifer(getElementText(element, "AccessIdentifer"));
					authHash.setAffiliatedGroupName(getElementText(element, "AffiliatedGroupName"));
					authHash.setRole(getElementText(element, "Role"));
					authHash.setGroup(getElementText(element, "Group"));
					authHashs.add(authHash);
				}
			}
			return new Object[]{authorizedIdentity, authHashs};
		}catch(VaException ve){
			throw ve;
		}catch(Exception e){
			throw new RuntimeException("verifySecondCertResult XML format error:" + e.getLocalizedMessage(), e);	
		}
	}
	
	/**
	 * 获得证书工厂
	 * @return
	 */
	private static CertificateFactory getCertificateFactory(){
		// Created on first use; a failure from getInstance is wrapped in RuntimeException and the
		// field stays null for the next attempt.
		if (certificateFactory == null) {
			try {
				certificateFactory = CertificateFactory.getInstance("X.509");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return certificateFactory;
	}
}
