// Stand-in for the DTM master secret manager: it holds no secret and decrypts nothing.
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;

public final class MasterSecretManager
{
	private static final MasterSecretManager INSTANCE = new MasterSecretManager();

	public static MasterSecretManager getInstance()
	{
		return INSTANCE;
	}

	/** Plain values come back unchanged; an encrypted one, written ENC(...), cannot be decrypted without a master secret. */
	public String decryptIfNeeded(String value)
	{
		if (value != null && value.startsWith("ENC(") && value.endsWith(")")) {
			throw new SecurityRuntimeException("No master secret to decrypt an encrypted value");
		}
		return value;
	}
}
