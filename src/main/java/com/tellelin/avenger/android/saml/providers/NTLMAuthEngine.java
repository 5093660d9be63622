/*
 * Produces the Base64 NTLM messages that the HTTP client sends during an NTLM handshake, using
 * jcifs to build them. generateType1Msg creates the opening message from fixed flags, the domain
 * and the workstation. generateType3Msg decodes the server's type 2 challenge, adjusts its flags,
 * and answers with the credentials.
 */
package com.tellelin.avenger.android.saml.providers;

import com.pelvaro.work.log.Logger;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class NTLMAuthEngine implements NTLMEngine {
	/**
	 * Passed unchanged as the flags of every type 1 message.
	 */
	private static final int TYPE_1_FLAGS = 0xA0088004;

	private static Logger logger = Logger.getLogger("NTLMAuthEngine");

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {

		Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
		logger.d("type1:" + type1Message);
		return Base64.encode(type1Message.toByteArray());
	}

	public String generateType3Msg(String username, String password,
			String domain, String workstation, String challenge) throws NTLMEngineException {
		Type2Message type2Message;
		try {
			type2Message = new Type2Message(Base64.decode(challenge));
		} catch (IOException exception) {
			// Undecodable challenge text is reported through the engine's own exception type.
			throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
		}
		
		// Clear flag bits 0x10000 and 0x20000 taken from the challenge.
		int type3Flags = type2Message.getFlags() & ~0x30000;

		Type3Message type3Message = new Type3Message(type2Message, password,
				domain, username, workstation, type3Flags);
		logger.d("type3 flags:" + type3Message.getFlags());
		return Base64.encode(type3Message.toByteArray());
	}

}
