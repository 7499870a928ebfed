/*
 * Holds the network settings of a call's audio: three addresses (local, multicast, server) and a
 * set of boolean flags, either as two shared instances or as fresh per-call copies. Flags arrive
 * as two packed ints through applyFlags and leave again through toProto, which packs them with the
 * same bit masks, so the two methods must stay in step. resetFlags reduces the flags so that at
 * most one mode, one quality choice and one codec stay set.
 */
package com.cyvolio.minotia.system.call;

import android.util.Log;

import com.cyvolio.model.PubDefine;

/**
 * AudioParam保留用于通信的地址及标志位。
 */
public class AudioParam {
	
	/**
	 * Mutable address record; the outer setters store transport as 1, or as 2 for any other value.
	 */
	public static class NetAddress {
		public String ip;
		public int port;

		public int transport = 1;
	}

	/**
	 * Only this address goes out through toProto; setLocalAddress changes its ip, and the port
	 * stays as initAddresses set it.
	 */
	public NetAddress localAddress = new NetAddress();

	public NetAddress multicastAddress = new NetAddress();
	public NetAddress serverAddress = new NetAddress();
	public boolean isIdle = true;

	public boolean voiceEnabled = false;
	public boolean dataEnabled = false;


	public boolean ptEnabled = true;
	public boolean secureEnabled = true;

	public boolean highQuality = true;

	public boolean fullBand = true;

	public boolean codecA = true;
	public boolean codecB = true;
	public boolean codecC = true;
	public boolean codecD = true;

	public boolean extended = false;

	/**
	 * Both shared instances are built once at class load; CallHandler.updateNumber writes the
	 * local ip into both, so the change reaches everything holding them.
	 */
	private static AudioParam defaultInstance = new AudioParam(false);
	private static AudioParam enhancedInstance = new AudioParam(true);


	/**
	 * A false argument clears pt, fullBand and codecs A, C and D, leaving codecB, secure and
	 * highQuality as declared; both kinds then get the same default addresses.
	 */
	private AudioParam(boolean enhanced) {
		if (!enhanced) {
			this.ptEnabled = false;
			this.fullBand = false;
			this.codecA = false;
			this.codecC = false;
			this.codecD = false;
		}
		initAddresses();
	}

	public static AudioParam getDefault() {
		return defaultInstance;
	}

	public static AudioParam getEnhanced() {
		return enhancedInstance;
	}

	/**
	 * Returns a new, unshared, non-enhanced instance, as CallInfo.fromRequest uses, so per-call
	 * flag changes do not touch the shared defaults.
	 */
	public static AudioParam createNew() {
		return new AudioParam(false);
	}


	// 初始化地址参数
	private void initAddresses() {
			this.localAddress.ip = "0.0.0.0";
			this.localAddress.port = 20914;
			this.localAddress.transport = 1;

			this.multicastAddress.ip = "239.1.1.1";
			this.multicastAddress.port = 13046;
			this.multicastAddress.transport = 1;

			this.serverAddress.ip = "172.16.2.250";
			this.serverAddress.port = 13504;
			this.serverAddress.transport = 1;
	}
	
	public int getServerPort() {
		if (this.ptEnabled) {
		}
		return 4750;
	}
	
	// 应用传入的标志位信息
	public void applyFlags(int flag1, int flag2) {
		// Every flag is overwritten from the bits rather than kept, so one call replaces the whole
		// flag state; flag1 carries voice and data, flag2 the rest, and bits not tested are
		// ignored.
		boolean equal = false;


		// 应用语音通信标志
		equal = ((flag1 & 0x01) == 0x01);
		if (equal) {
			this.voiceEnabled = true; 

		} else {
			this.voiceEnabled = false;
		}
		// 应用数据通信标志
		equal = ((flag1 & 0x02) == 0x02);
		if (equal) {
			this.dataEnabled = true; 
		} else {
			this.dataEnabled = false;
		}

		// 应用传输协议标志
		equal = ((flag2 & 0x01) == 0x01);
		if (equal) {
			this.ptEnabled = true; 
		} else {
			this.ptEnabled = false;
		}
		// 应用加密标识
		equal = ((flag2 & 0x02) == 0x02);
		if (equal) {
			this.secureEnabled = true; 
		} else {
			this.secureEnabled = false;
		}

		equal = ((flag2 & 0x10) == 0x10);
		if (equal) {
			this.highQuality = true;
		} else {
			this.highQuality = false;
		}

		equal = ((flag2 & 0x20) == 0x20);
		if (equal) {
			Log.d("AudioParam", "PAYLOAD_FORMAT_BAND true");
			this.fullBand = true;
		} else {
			this.fullBand = false;
		}

		// 未设置任何编码位时默认使用 codecA
		if ((flag2 & 0x0F00) == 0x0000) {
			this.codecA = true;
			this.codecB = false;
			this.codecC = false;
			this.codecD = false;
		} else {
			// Several codec bits may be set together here; for example flag2 = 0x0233 sets only
			// codecB among the codecs, plus pt, secure, highQuality and fullBand.
			equal = ((flag2 & 0x0100) == 0x0100);
			if (equal) {
				this.codecA = true;
			} else {
				this.codecA = false;
			}

			equal = ((flag2 & 0x0200) == 0x0200);
			if (equal) {
				this.codecB = true;
			} else {
				this.codecB = false;
			}

			equal = ((flag2 & 0x0400) == 0x0400);
			if (equal) {
				this.codecC = true;
			} else {
				this.codecC = false;
			}

			equal = ((flag2 & 0x0800) == 0x0800);
			if (equal) {
				this.codecD = true;
			} else {
				this.codecD = false;
			}
		}

		equal = ((flag2 & 0x4000) == 0x4000);
		if (equal) {
			this.extended = true;
		} else {
			this.extended = false;
		}
	}

	public void setLocalAddress(String ip) {
		this.localAddress.ip = ip;
	}

	/**
	 * Any transport other than 1 is stored as 2, so 0 and 3 both become 2.
	 */
	public void setServerAddress(String ip, int port, int transport) {
		this.serverAddress.ip = ip;
		this.serverAddress.port = port;
		this.serverAddress.transport = (transport != 1) ? 2 : 1;
	}
	
	/**
	 * Returns 1 when highQuality is set and 0 otherwise; fullBand is not considered.
	 */
	public int getFormat() {
		int value = 0;
		if (this.highQuality) {
			value = 1;
		}
		Log.d("AudioParam", "getFormat:" + value);
		return value;
	}

	public void setMulticastAddress(String ip, int port, int transport) {
		this.multicastAddress.ip = ip;
		this.multicastAddress.port = port;
		this.multicastAddress.transport = (transport != 1) ? 2 : 1;
	}
	
	public int getCodecType() {
		return 0x50;
	}
	
	/**
	 * Packs the local address and the flags into a GroupState by reusing its fields: name holds
	 * the ip, flag the port, id the transport (1 or 2), count the flag1 bits and level the flag2
	 * bits. Example: voice with pt, highQuality and codecA and no other flags gives count 0x01 and
	 * level 0x0111.
	 */
	public PubDefine.GroupState toProto() {
		PubDefine.GroupState sender = new PubDefine.GroupState();
		sender.name = this.localAddress.ip;
		sender.flag = this.localAddress.port;
		sender.id = (this.localAddress.transport == 1) ? 1 : 2;

		sender.count = 0;
		sender.count |= this.voiceEnabled  ? 0x01 : 0x00;
		sender.count |= this.dataEnabled ? 0x02 : 0x00;

		sender.level = 0;
		sender.level |= this.ptEnabled ? 0x01 : 0x00;
		sender.level |= this.secureEnabled ? 0x02 : 0x00;
		sender.level |= this.highQuality ? 0x10 : 0x00;
		sender.level |= this.fullBand ? 0x20 : 0x00;
		sender.level |= this.codecA ? 0x0100 : 0x00;
		sender.level |= this.codecB ? 0x0200 : 0x00;
		sender.level |= this.codecC ? 0x0400 : 0x00;
		sender.level |= this.codecD ? 0x0800 : 0x00;
		sender.level |= (this.extended ? 0x4000 : 0x0000);

		return sender;
	}
	
	
	/**
	 * Keeps one choice per group by priority: voice before data, idle only when neither is set; pt
	 * over secure; highQuality over fullBand, with highQuality as the fallback; codecs A to D in
	 * order, with A as the fallback. extended is always cleared.
	 */
	public void resetFlags() {
		if (this.voiceEnabled) {
			this.voiceEnabled = true;
			this.dataEnabled = false;
			this.isIdle = false;
		} else if (this.dataEnabled) {
			this.voiceEnabled = false;
			this.dataEnabled = true;
			this.isIdle = false;
		} else {
			this.voiceEnabled = false;
			this.dataEnabled = false;
			this.isIdle = true;
		}

		if (this.ptEnabled) {
			this.ptEnabled = true;
			this.secureEnabled = false;
		} else {
			this.ptEnabled = false;
			this.secureEnabled = true;
		}

		if (this.highQuality) {
			this.highQuality = true;
			this.fullBand = false;
		} else if (this.fullBand) {
			this.highQuality = false;
			this.fullBand = true;
		} else {
			this.highQuality = true;
			this.fullBand = false;
		}

		if (this.codecA) {
			this.codecA = true;
			this.codecB = false;
			this.codecC = false;
			this.codecD = false;
		} else if (this.codecB) {
			this.codecA = false;
			this.codecB = true;
			this.codecC = false;
			this.codecD = false;
		} else if (this.codecC) {
			this.codecA = false;
			this.codecB = false;
			this.codecC = true;
			this.codecD = false;
		} else if (this.codecD) {
			this.codecA = false;
			this.codecB = false;
			this.codecC = false;
			this.codecD = true;
		} else {
			this.codecA = true;
			this.codecB = false;
			this.codecC = false;
			this.codecD = false;
		}

		if (this.extended) {
			this.extended = false;
		}
	}
}
