/*
 * Mutable bean holding a decoded X509Certificate next to its subject, issuer, serial number and
 * validity bounds, all kept as strings. AbstractXmlConvertor writes and reads these six fields
 * under matching element names. The certificate stays null when none was sent.
 */
package com.alvivel.va.vo;

import java.security.cert.X509Certificate;

/**
 * 证书验证、解析结果
 */
public class PkiVo {
	private X509Certificate certificate;
	private String subjectDn;
	private String issuerDn;
	/**
	 * Serial and dates are text, so comparisons are string comparisons. The tests expect serial
	 * "2" and dates such as "2020-01-01T00:00:00Z".
	 */
	private String serialNumber;
	private String notBefore;
	private String notAfter;

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** 有效期起始 */
	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	/** 有效期截止 */
	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}
}
