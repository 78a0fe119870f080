/*
 * Overloads of three operations. verify takes a check date and certificate string, plus an
 * optional verify type, chain index and opaque pkiInfo. parseCert reads a certificate object or
 * raw bytes. Two verifySecondCert families check attribute certificate data against an earlier
 * PkiVo.
 */
package com.alvivel.va.service;

import com.alvivel.va.vo.PkiVo;

import java.security.cert.X509Certificate;

/**
 * 证书验证服务接口
 */
public interface PkiRmiService {
	PkiVo verify(String checkDate, String certStr) throws Exception;

	PkiVo verify(String checkDate, String certStr, Object pkiInfo) throws Exception;

	PkiVo verify(char verifyType, String checkDate, String certStr) throws Exception;

	PkiVo verify(char verifyType, String checkDate, String certStr, Object pkiInfo) throws Exception;

	/**
	 * Unlike the four verify overloads above, the two index overloads declare no checked
	 * exception, so callers need no handler for Exception.
	 */
	PkiVo verify(char verifyType, String checkDate, String certStr, int index);

	PkiVo verify(char verifyType, String checkDate, String certStr, int index, Object pkiInfo);

	PkiVo parseCert(X509Certificate cert);

	PkiVo parseCert(byte[] x509CertData);

	Object[] verifySecondCertByService(String x509AttributeCertData, PkiVo pkiVo);

	Object[] verifySecondCertByService(String x509AttributeCertData, PkiVo pkiVo, Object pkiInfo);

	Object[] verifySecondCert(String x509AttributeCertData, PkiVo pkiVo);

	Object[] verifySecondCert(String x509AttributeCertData, PkiVo pkiVo, Object pkiInfo);
}
