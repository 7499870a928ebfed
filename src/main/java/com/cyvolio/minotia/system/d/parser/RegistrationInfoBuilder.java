/*
 * Packs a registration result into a PubDefine.Config: port holds the 1/0 flag from mapRegState,
 * timeout the error code, and host the user number from GotaSettings.
 */
package com.cyvolio.minotia.system.d.parser;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.model.PubDefine;

import org.linphone.core.LinphoneCore;

public class RegistrationInfoBuilder {
	
	LinphoneCore.RegistrationState state;
	int code;
	PubDefine.Config info;
	

	RegistrationInfoBuilder(LinphoneCore.RegistrationState st, int errorCode) {
		state = st;
		code = errorCode;
		info = new PubDefine.Config();
	}
	
	// 1 when the registration state value is 2 or 5, else 0
	private int mapRegState() {
		int v = state.getValue();
		return (v == 2 || v == 5) ? 1 : 0;
	}
	
	/**
	 * Each call rewrites and returns the same Config object, clearing user, token and realm to
	 * null.
	 */
	public PubDefine.Config buildInfo() {
		info.port = mapRegState();
		info.timeout = code;
		info.host = GotaSettings.getInstance().getUserNumber();
		info.user = null;
		info.token = null;
		info.realm = null;
		
		return info;
	}

}
