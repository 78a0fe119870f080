/*
 * Static dom4j helpers for writing and reading named child elements, and for moving a PkiVo to and
 * from XML through them. pkiVoToElement writes the certificate as Base64 of its DER encoding, then
 * five text fields. elementToPkiVo reads the same six element names back and decodes the
 * certificate with the caller's factory. Null fields are skipped on write and missing elements
 * read back as null, so a round trip keeps nulls as nulls.
 */
package com.alvivel.va.util;

import com.alvivel.va.vo.PkiVo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.dom4j.Element;

/**
 * XML转换基类：XML元素读写及证书验证结果（PkiVo）与XML元素的互相转换
 */
public abstract class AbstractXmlConvertor {

	/**
	 * 添加子元素，值为空时不添加
	 * @param parent 父元素
	 * @param name   元素名称
	 * @param value  元素值（字符、字符串或整数）
	 */
	public static void addElement(Element parent, String name, Object value){
		if(value != null){
			// Null was filtered just above, so the text "null" is never written; String.valueOf
			// turns a char or Integer into its plain text.
			parent.addElement(name).setText(String.valueOf(value));
		}
	}

	/**
	 * 获得子元素，没有时返回null
	 */
	public static Element getElement(Element parent, String name){
		return parent.element(name);
	}

	/**
	 * 获得子元素的文本（去除首尾空白），没有时返回null
	 */
	public static String getElementText(Element parent, String name){
		return parent.elementTextTrim(name);
	}

	/**
	 * 将证书验证结果写成子元素，证书为DER编码的Base64
	 * @param parent 父元素
	 * @param pkiVo  证书验证结果
	 */
	public static void pkiVoToElement(Element parent, PkiVo pkiVo) throws CertificateEncodingException{
		X509Certificate cert = pkiVo.getCertificate();
		// getEncoded may throw CertificateEncodingException, which is why the method declares it.
		addElement(parent, "Certificate", cert == null ? null : Base64.getEncoder().encodeToString(cert.getEncoded()));
		addElement(parent, "SubjectDn", pkiVo.getSubjectDn());
		addElement(parent, "IssuerDn", pkiVo.getIssuerDn());
		addElement(parent, "SerialNumber", pkiVo.getSerialNumber());
		addElement(parent, "NotBefore", pkiVo.getNotBefore());
		addElement(parent, "NotAfter", pkiVo.getNotAfter());
	}

	/**
	 * 从子元素读出证书验证结果
	 * @param parent             父元素
	 * @param certificateFactory 用于解码证书的证书工厂
	 * @return
	 */
	public static PkiVo elementToPkiVo(Element parent, CertificateFactory certificateFactory) throws CertificateException{
		PkiVo pkiVo = new PkiVo();
		String cert = getElementText(parent, "Certificate");
		if(cert != null){
			// The MIME decoder accepts Base64 broken into lines. Bad certificate bytes surface as
			// CertificateException to the caller, and the text fields are then not read.
			pkiVo.setCertificate((X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert))));
		}
		pkiVo.setSubjectDn(getElementText(parent, "SubjectDn"));
		pkiVo.setIssuerDn(getElementText(parent, "IssuerDn"));
		pkiVo.setSerialNumber(getElementText(parent, "SerialNumber"));
		pkiVo.setNotBefore(getElementText(parent, "NotBefore"));
		pkiVo.setNotAfter(getElementText(parent, "NotAfter"));
		return pkiVo;
	}
}
