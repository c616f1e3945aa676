/*
 * Wraps a JCA security provider: one named at creation, or the default provider lookup when
 * provider is null. It offers RSA encryption to a DER certificate's public key and decryption with
 * a private key. It also creates symmetric Cipher objects with gci, which callers then feed
 * through ende. Certificate checks are delegated to CertificateValidator. The lists of supported
 * hash, signature and symmetric algorithms are computed on first request and cached in fields; the
 * set* methods only test a name against them. Failures are printed and returned as null rather
 * than thrown.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider {
	/**
	 * Null means the default lookup; it is assigned only through selectProvider during create.
	 */
	Provider provider;
	private String[] hashAlgorithms;
	private String[] signAlgorithms;
	private String[] encryptAlgorithms;

	private boolean selectProvider(String name) {
		provider = Security.getProvider(name);
		return provider != null;
	}

	/**
	 * Resolves through the selected provider when there is one, otherwise through the default
	 * provider search.
	 */
	private Cipher getCipher(String algo) throws
		NoSuchAlgorithmException,
		NoSuchPaddingException {

		if (provider != null)
			return Cipher.getInstance(algo, provider);
		else
			return Cipher.getInstance(algo);
	}

	/**
	 * Compares a split transformation: the base name must match, and a bare name such as [DES]
	 * matches any mode. Otherwise the mode must match and any padding must be NoPadding, so [AES,
	 * CBC, PKCS5Padding] fails for AES/CBC while [AES, CBC] passes.
	 */
	private static boolean matchesAlgorithm(
		String[] algo_list,
		String base_algo,
		String mode) {

		if (algo_list[0].compareToIgnoreCase(base_algo) != 0)
			return false;

		if (algo_list.length == 1)
			return true;

		if (mode.compareToIgnoreCase(algo_list[1]) != 0)
			return false;

		return algo_list.length == 2 || "NoPadding".compareToIgnoreCase(algo_list[2]) == 0;
	}


	@Keep
	public static CryptoProvider create(String name) {
		CryptoProvider self;
		self = new CryptoProvider();
		// A null or empty name keeps the default lookup; an unknown name gives null instead of an
		// instance.
		if (name != null && name.length() > 0 && !self.selectProvider(name))
			return null;

		return self;
	}

	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] ddwk(
		byte[] data,
		Object key) {

		byte[] clear = null;
		try {
			Cipher cipher;
			PrivateKey pk = (PrivateKey)key;
			String algo = pk.getAlgorithm();
			// For RSA keys, ECB mode is tried first, and NONE is used if getting the ECB
			// transformation throws. Other key algorithms use their bare name.
			if (0 == algo.compareToIgnoreCase("RSA")) {
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch(Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			} else
				cipher = getCipher(algo);

			try {
				cipher.init(Cipher.DECRYPT_MODE, pk);
				clear = cipher.doFinal(data);
			} catch(BadPaddingException e) {
				if (0 == algo.compareToIgnoreCase("RSA")) {
					try {
						cipher = getCipher("RSA/ECB/NoPadding");
					} catch(Exception e1) {
						cipher = getCipher("RSA/NONE/NoPadding");
					}
				} else
					cipher = getCipher(algo);

				cipher.init(Cipher.DECRYPT_MODE, pk);
				clear = cipher.doFinal(data);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return clear;
	}

	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] edwc(
		byte[] data,
		byte[] der_x509) {

		byte[] enc = null;
		try {
			// The certificate is parsed with the selected provider. Its public key picks the
			// cipher as in ddwk, but encryption has no no-padding retry.
			X509Certificate cert = CryptoStore.parseCertificate(der_x509, provider);
			PublicKey pk = cert.getPublicKey();

			Cipher cipher;
			String algo = pk.getAlgorithm();
			if (0 == algo.compareToIgnoreCase("RSA")) {
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch(Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			} else
				cipher = getCipher(algo);

			cipher.init(Cipher.ENCRYPT_MODE, pk);
			enc = cipher.doFinal(data);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return enc;
	}

	@Keep
	public byte[] ende(
		Object cipher,
		byte[] src) {

		byte[] dst = null;
		try {
			// cipher is expected to come from gci. Only update is called, so each call handles one
			// chunk and the Cipher keeps partial blocks between calls. update may return null when
			// the input produces no output yet.
			dst = ((Cipher)cipher).update(src);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return dst;
	}

	@Keep
	public Object gci(
		String algo_name,
		byte[] key,
		byte[] iv,
		boolean forWriting,
		boolean noPadding) {

		Cipher cipher = null;
		try {
			// The key spec takes only the base name; for example, AES/CBC/PKCS5Padding gives AES.
			String name = algo_name.split("/")[0];
			SecretKeySpec secret_key = new SecretKeySpec(key, name);

			// noPadding forces ECB without padding and discards the mode from algo_name, so the IV
			// is then not passed to init.
			if (noPadding)
				algo_name = name + "/ECB/NoPadding";

			if (provider != null)
				cipher = Cipher.getInstance(algo_name, provider);
			else
				cipher = Cipher.getInstance(algo_name);

			if (iv != null && !noPadding) {
				IvParameterSpec paramSpec = new IvParameterSpec(iv);
				cipher.init(
					forWriting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					secret_key,
					paramSpec);
			} else {
				cipher.init(
					forWriting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					secret_key);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return cipher;
	}

	@Keep
	public String[] getEncryptAlgorithms() {
		// Built once and cached. Names come from the provider's Cipher services, or from all
		// installed providers when none is selected. They are mapped to the caller's naming:
		// DESede/CBC becomes 3DES/CBC and ARC4 becomes RC4.
		if (encryptAlgorithms == null) {
			Set<String> algorithms = new HashSet<>();
			Set<String> algorithms_set;

			if (provider != null) {
				algorithms_set = new HashSet<>();
				for (Provider.Service service : provider.getServices()) {
					if (0 != service.getType().compareToIgnoreCase("Cipher"))
						continue;
					algorithms_set.add(service.getAlgorithm());
				}
			} else
				algorithms_set = Security.getAlgorithms("Cipher");

			for (String algo_str : algorithms_set) {
				String[] algo_list;

				algo_list = algo_str.split("/");
				if (matchesAlgorithm(algo_list, "DES", "CBC"))
					algorithms.add("DES/CBC");

				if (matchesAlgorithm(algo_list, "DES", "ECB"))
					algorithms.add("DES/ECB");

				if (matchesAlgorithm(algo_list, "DESEDE", "CBC"))
					algorithms.add("3DES/CBC");

				if (matchesAlgorithm(algo_list, "DESEDE", "ECB"))
					algorithms.add("3DES/ECB");

				// One matching AES entry adds all three key-size variants.
				if (matchesAlgorithm(algo_list, "AES", "CBC")) {
					algorithms.add("AES128/CBC");
					algorithms.add("AES192/CBC");
					algorithms.add("AES256/CBC");
				}

				if (matchesAlgorithm(algo_list, "AES", "ECB")) {
					algorithms.add("AES128/ECB");
					algorithms.add("AES192/ECB");
					algorithms.add("AES256/ECB");
				}

				// The empty mode means only a bare ARC4 entry matches; ARC4/ECB would fail the
				// mode comparison.
				if (matchesAlgorithm(algo_list, "ARC4", ""))
					algorithms.add("RC4");

				if (matchesAlgorithm(algo_list, "BLOWFISH", "CBC"))
					algorithms.add("Blowfish/CBC");

				if (matchesAlgorithm(algo_list, "BLOWFISH", "ECB"))
					algorithms.add("Blowfish/ECB");
			}

			// The HashSet merges duplicates from several matching entries, so the array order is
			// unspecified.
			encryptAlgorithms = new String[algorithms.size()];
			algorithms.toArray(encryptAlgorithms);
		}

		return encryptAlgorithms;
	}

	@Keep
	public String[] getHashAlgorithms() {
		if (hashAlgorithms == null) {
			if (provider != null) {
				List<String> algorithms;

				algorithms = new ArrayList<>();
				for (Provider.Service service : provider.getServices()) {
					if (0 != service.getType().compareToIgnoreCase("MessageDigest"))
						continue;
					String algorithm = service.getAlgorithm();
					// Only names starting with SHA (case-sensitive) are listed, for example
					// SHA-256 but not MD5.
					if (algorithm.startsWith("SHA"))
						algorithms.add(algorithm);
				}

				hashAlgorithms = new String[algorithms.size()];
				algorithms.toArray(hashAlgorithms);
			} else {
				Set<String> alg_set = Security.getAlgorithms("MessageDigest");
				List<String> algorithms;

				algorithms = new ArrayList<>();
				for (String algorithm : alg_set) {
					if (algorithm.startsWith("SHA"))
						algorithms.add(algorithm);
				}

				hashAlgorithms = new String[algorithms.size()];
				algorithms.toArray(hashAlgorithms);
			}
		}

		return hashAlgorithms;
	}

	@Keep
	public String getName() {
		return provider != null ? provider.getName() : "Default";
	}

	@Keep
	public String[] getSignAlgorithms() {
		if (signAlgorithms == null) {
			boolean found;
			if (provider != null) {
				found = false;
				for (Provider.Service service : provider.getServices()) {
					if (0 != service.getType().compareToIgnoreCase("Signature"))
						continue;

					// Any signature name containing WITHRSA, such as SHA256withRSA, makes RSA the
					// single sign algorithm; otherwise the list stays empty.
					if (service.getAlgorithm().toUpperCase().contains("WITHRSA")) {
						found = true;
						break;
					}
				}
			} else {
				Set<String> alg_set = Security.getAlgorithms("Signature");
				found = false;
				for (String algorithm : alg_set)
					if (algorithm.toUpperCase().contains("WITHRSA")) {
						found = true;
						break;
					}
			}
			signAlgorithms = found ? new String[]{"RSA"} : new String[]{};
		}

		return signAlgorithms;
	}

	@Keep
	public boolean setEncryptAlgorithm(String algo_name) {
		if (algo_name == null || algo_name.length() <= 0)
			return false;

		String[] algorithms = getEncryptAlgorithms();
		for(String algo_str : algorithms) {
			// The comparison ignores case, so aes128/cbc is accepted when AES128/CBC is listed.
			if (algo_name.compareToIgnoreCase(algo_str) == 0)
				return true;
		}

		return false;
	}

	@Keep
	boolean setHashAlgorithm(String algo_name) {
		if (algo_name == null || algo_name.length() <= 0)
			return false;

		// Unlike the other setters, this asks for a MessageDigest directly, so any digest the
		// provider supports passes, not only the SHA names from getHashAlgorithms.
		try {
			MessageDigest hash;
			if (provider != null)
				hash =  MessageDigest.getInstance(algo_name, provider);
			else
				hash =  MessageDigest.getInstance(algo_name);

			if (hash != null)
				return true;
		} catch(NoSuchAlgorithmException e) {
		}

		return false;
	}

	@Keep
	public boolean setSignAlgorithm(String algo_name) {
		if (algo_name == null || algo_name.length() <= 0)
			return false;

		String[] algorithms = getSignAlgorithms();
		for(String algo_str : algorithms) {
			if (algo_name.compareToIgnoreCase(algo_str) == 0)
				return true;
		}

		return false;
	}

	@Keep
	public int vc(
		byte[] der_x509,
		boolean checkValidity,
		boolean checkTrust,
		boolean checkRevocation,
		String usage) {

		// Validates a chain of just this certificate. The result code comes from
		// CertificateValidator.validate, and any CertificateException raised in the try returns 1.
		try {
			X509Certificate cert = CryptoStore.parseCertificate(der_x509, provider);
			X509Certificate[] chain = new X509Certificate[]{cert};
			CertificateValidator validator = new CertificateValidator(usage);
			return validator.validate(chain, checkValidity, checkTrust, checkRevocation);
		} catch(CertificateException e) {
			return 1;
		}
	}
}
