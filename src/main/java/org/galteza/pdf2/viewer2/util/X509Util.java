package org.galteza.pdf2.viewer2.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * X509 certificate generation utilities.
 *
 */
public final class X509Util {

  /**
   * <p>Create a self-signed X.509 Certificate.</p>
   *
   * @param dn the Distinguished Name to be associated with the certificate
   * @param pair the KeyPair to be used for the certificate
   * @param days the validity period for the certificate in the number of days from now
   * @param algorithm the signature algorithm that will be used
   * @return the self-signed certificate
   * @throws GeneralSecurityException in the case of any failure.
   */
  public X509Certificate generateCertificate(String dn, KeyPair pair, int days, String algorithm) throws GeneralSecurityException {
    // The distinguished name is checked before any key or certificate work, so an empty or null
    // name fails with this message and does not surface as a parse error from X500Name.
    if (dn == null || dn.length() == 0) {
      throw new GeneralSecurityException("Empty distinguished name!");
    }
    try {
      PrivateKey privkey = pair.getPrivate();
      X509CertInfo info = new X509CertInfo();
      Date from = new Date();
      // The long literal makes the multiplication 64-bit, so large day counts do not wrap as int.
      // For example, 365 days gives 31,536,000,000 ms.
      Date to = new Date(from.getTime() + days * 86400000L);
      CertificateValidity interval = new CertificateValidity(from, to);
      // The 64-bit random value becomes the serial number. It is not recorded anywhere, so nothing
      // depends on it repeating.
      BigInteger sn = new BigInteger(64, new Random());
      X500Name owner = new X500Name(dn);

      info.set(X509CertInfo.VALIDITY, interval);
      info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
      info.set(X509CertInfo.SUBJECT, owner);
      // The subject and issuer are the same name, which is what makes the certificate self-signed.
      info.set(X509CertInfo.ISSUER, owner);
      info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
      info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
      AlgorithmId algo = AlgorithmId.get("MD5withRSA");
      info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));

      // Sign the cert to identify the algorithm that's used.
      X509CertImpl cert = new X509CertImpl(info);
      // The first signature fills in the signature algorithm that matches the key and the
      // requested algorithm name. The TBS info still carries the earlier identifier at this point.
      cert.sign(privkey, algorithm);

      // Update the algorithm, and resign.
      algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
      // This copies the identifier produced by sign() into the TBS info. The signed body then
      // names the same algorithm as the outer signature field.
      info.set(X509CertInfo.ALGORITHM_ID + ".algorithm", algo);
      // The certificate must be rebuilt and signed again, because the first signature covered the
      // old algorithm field.
      cert = new X509CertImpl(info);
      cert.sign(privkey, algorithm);
      return (X509Certificate) cert;
    } catch (IOException e) {
      // IOException from parsing the name or setting fields is rethrown as the declared type, with
      // the original kept as the cause.
      throw (GeneralSecurityException) new GeneralSecurityException("Failed generating certificate for DN=" + dn).initCause(e);
    }
  }
}
