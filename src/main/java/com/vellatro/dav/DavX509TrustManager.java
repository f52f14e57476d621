/*
 * X.509 trust manager that delegates to the platform's default trust manager and also accepts
 * server chains whose leaf certificate was added through trustCertificate. Every server check
 * records the leaf certificate, which Dav.getServerCertificate returns.
 */
package com.vellatro.dav;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DavX509TrustManager implements X509TrustManager {
	private final static String TAG = DavX509TrustManager.class.getName();
	private X509Certificate mLastServerCertificate = null;
	private X509TrustManager mStandardTrustManager = null;

	/**
	 * Compared only against certs[0]. Certificate equality compares encoded forms, so an equal
	 * certificate obtained elsewhere also matches.
	 */
	private Set<X509Certificate> mTrustedCerts = new HashSet<X509Certificate>();

	/**
	 * Uses the first trust manager the factory returns; a null key store selects the default
	 * system trust store.
	 */
	public DavX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		if (trustManagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust Manager found");
		}

		this.mStandardTrustManager = (X509TrustManager) trustManagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		this.mStandardTrustManager.checkClientTrusted(certs, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		// Recorded before validation so getLastServerCertificate also returns rejected certificates.
		mLastServerCertificate = certs[0];
		try {
			this.mStandardTrustManager.checkServerTrusted(certs, authType);
		} catch (CertificateException e1) {
			// A failed standard validation is overridden only when the leaf is in mTrustedCerts;
			// the rest of the chain is not checked again.
			if (!mTrustedCerts.contains(certs[0]))
				throw e1;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mStandardTrustManager.getAcceptedIssuers();
	}

	public X509Certificate getLastServerCertificate() {
		return this.mLastServerCertificate;
	}

	public void trustCertificate(X509Certificate cert) {
		this.mTrustedCerts.add(cert);
	}

}
