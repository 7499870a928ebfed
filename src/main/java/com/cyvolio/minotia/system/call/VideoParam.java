/*
 * Holds the video media settings for a call: three network addresses and eighteen boolean feature
 * flags. buildParam packs the flags into two integers (flags and extFlags) using the same bit
 * positions that applyFlags reads, so a packed pair unpacks to the same booleans. getDefault and
 * getEmpty return shared static instances whose public fields can be changed by any caller, while
 * create returns a new instance. resetMode reduces the flags to one quality tier and one delivery
 * mode.
 */
package com.cyvolio.minotia.system.call;

import android.util.Log;

import com.cyvolio.model.PubDefine;

public class VideoParam {
	public AudioParam.NetAddress serverAddress;
	public AudioParam.NetAddress multicastAddress;
	public AudioParam.NetAddress fallbackAddress;

	public boolean pollingEnabled;
	public boolean dtxEnabled;
	public boolean nackEnabled;
	public boolean redundancyEnabled;
	public boolean adaptiveEnabled;
	public boolean fecEnabled;
	public boolean jitterBufferEnabled;
	public boolean lowDelayEnabled;
	public boolean rtcpEnabled;
	public boolean highQuality;
	public boolean encryptEnabled;
	public boolean multiPathEnabled;
	public boolean hdrEnabled;
	public boolean lowQuality;
	public boolean mediumQuality;
	public boolean interlaced;
	public boolean debugEnabled;
	public boolean extendedEnabled;
	public String logTag;
	/**
	 * defaultInstance is built with cleanFlag false, which clears ten flags. emptyInstance keeps
	 * every initial value.
	 */
	private static VideoParam defaultInstance = new VideoParam(false);
	private static VideoParam emptyInstance = new VideoParam(true);

	public static VideoParam getDefault() {
		return defaultInstance;
	}

	public static VideoParam getEmpty() {
		return emptyInstance;
	}

	public static VideoParam create() {
		return new VideoParam();
	}

	/**
	 * After the base values, the ten flags are cleared, leaving only dtxEnabled true. The quality
	 * switch then turns on adaptiveEnabled plus one quality tier.
	 */
	private VideoParam() {
		this.serverAddress = new AudioParam.NetAddress();
		this.multicastAddress = new AudioParam.NetAddress();
		this.fallbackAddress = new AudioParam.NetAddress();

		this.pollingEnabled = false;
		this.dtxEnabled = true;
		this.nackEnabled = false;
		this.redundancyEnabled = false;
		this.adaptiveEnabled = true;
		this.fecEnabled = true;
		this.jitterBufferEnabled = true;
		this.lowDelayEnabled = true;
		this.rtcpEnabled = false;
		this.highQuality = true;
		this.encryptEnabled = false;
		this.multiPathEnabled = false;
		this.hdrEnabled = false;
		this.lowQuality = true;
		this.mediumQuality = true;
		this.interlaced = false;
		this.debugEnabled = false;
		this.extendedEnabled = false;
		this.logTag = "";

		this.adaptiveEnabled = false;
		this.fecEnabled = false;
		this.jitterBufferEnabled = false;
		this.lowDelayEnabled = false;
		this.highQuality = false;
		this.encryptEnabled = false;
		this.multiPathEnabled = false;
		this.lowQuality = false;
		this.mediumQuality = false;
		this.interlaced = false;

		// quality is fixed, so the switch always takes the 3072 branch. The result is dtx,
		// adaptive and highQuality true, with every other flag false.
		int quality = 3072;
		Log.d("VideoParam", new StringBuilder().append("videoQuality = ").append(quality).toString());

		switch (quality) {
		case 1536:
			this.adaptiveEnabled = true;
			this.lowQuality = false;
			this.mediumQuality = true;
			this.highQuality = false;
			break;
		case 3072:
			this.adaptiveEnabled = true;
			this.lowQuality = false;
			this.mediumQuality = false;
			this.highQuality = true;
			break;
		default:
			this.adaptiveEnabled = true;
			this.lowQuality = true;
			this.mediumQuality = false;
			this.highQuality = false;
		}

		initAddresses();
	}

	/**
	 * cleanFlag true keeps the initial values: dtx, adaptive, fec, jitter buffer, low delay and
	 * all three quality tiers true. false clears ten of them, leaving only dtxEnabled on.
	 */
	private VideoParam(boolean cleanFlag) {
		this.serverAddress = new AudioParam.NetAddress();
		this.multicastAddress = new AudioParam.NetAddress();
		this.fallbackAddress = new AudioParam.NetAddress();

		this.pollingEnabled = false;
		this.dtxEnabled = true;
		this.nackEnabled = false;
		this.redundancyEnabled = false;
		this.adaptiveEnabled = true;
		this.fecEnabled = true;
		this.jitterBufferEnabled = true;
		this.lowDelayEnabled = true;
		this.rtcpEnabled = false;
		this.highQuality = true;
		this.encryptEnabled = false;
		this.multiPathEnabled = false;
		this.hdrEnabled = false;
		this.lowQuality = true;
		this.mediumQuality = true;
		this.interlaced = false;
		this.debugEnabled = false;
		this.extendedEnabled = false;
		this.logTag = "";

		if (!cleanFlag) {
			this.adaptiveEnabled = false;
			this.fecEnabled = false;
			this.jitterBufferEnabled = false;
			this.lowDelayEnabled = false;
			this.highQuality = false;
			this.encryptEnabled = false;
			this.multiPathEnabled = false;
			this.lowQuality = false;
			this.mediumQuality = false;
			this.interlaced = false;
		}

		initAddresses();
	}

	/**
	 * Every constructor ends here, so each instance starts with the same three addresses, all with
	 * transport 1, until the setters change them.
	 */
	private void initAddresses() {
		this.serverAddress.ip = "0.0.0.0";
		this.serverAddress.port = 10916;
		this.serverAddress.transport = 1;
		this.multicastAddress.ip = "239.1.1.1";
		this.multicastAddress.port = 13506;
		this.multicastAddress.transport = 1;
		this.fallbackAddress.ip = "172.16.2.250";
		this.fallbackAddress.port = 13506;
		this.fallbackAddress.transport = 1;
	}

	/**
	 * The highest set tier wins, in the order high, medium, low. Medium and low both true gives
	 * 1024, and no tier set gives 384.
	 */
	public int getVideoBitrate() {
		int rate = 384;

		if (this.highQuality) {
			rate = 3072;
		} else if (this.mediumQuality) {
			rate = 1024;
		} else if (this.lowQuality) {
			rate = 384;
		}

		return rate;
	}

	public PubDefine.Extra buildParam(boolean enabled) {
		PubDefine.Extra extra = new PubDefine.Extra();

		// When disabled, every numeric field is -1, so none of them can be read as a real port or
		// bit set.
		if (!enabled) {
			extra.code = -1;
			extra.payload = "";
			extra.port = -1;
			extra.flags = -1;
			extra.extFlags = -1;
		} else {
			extra.payload = this.serverAddress.ip;
			extra.port = this.serverAddress.port;
			// Only transport 1 maps to code 1; any other transport, such as 0 or 3, maps to 2.
			extra.code = ((this.serverAddress.transport == 1) ? 1 : 2);

			// The first word uses bits 1, 2, 4 and 8 only. Example: dtx alone gives 2.
			int flags = 0;

			if (this.pollingEnabled) {
				flags |= 1;
			}

			if (this.dtxEnabled) {
				flags |= 2;
			}

			if (this.nackEnabled) {
				flags |= 4;
			}

			if (this.redundancyEnabled) {
				flags |= 8;
			}

			extra.flags = flags;

			// The second word uses bits 0–3 and 8–17, leaving bits 4–7 unused. Example: an
			// instance from create() has adaptive and highQuality on, giving 1 + 512 = 513.
			flags = 0;

			if (this.adaptiveEnabled) {
				flags |= 1;
			}

            if (this.fecEnabled) {
                flags |= 2;
            }

			if (this.jitterBufferEnabled) {
				flags |= 4;
			}

			if (this.lowDelayEnabled) {
				flags |= 8;
			}

			if (this.rtcpEnabled) {
				flags |= 256;
			}

			if (this.highQuality) {
				flags |= 512;
			}

			if (this.encryptEnabled) {
				flags |= 1024;
			}

			if (this.multiPathEnabled) {
				flags |= 2048;
			}

			if (this.hdrEnabled) {
				flags |= 4096;
			}

			if (this.lowQuality) {
				flags |= 8192;
			}

			if (this.mediumQuality) {
				flags |= 16384;
			}

			if (this.interlaced) {
				flags |= 32768;
			}

			if (this.debugEnabled) {
				flags |= 65536;
			}

			if (this.extendedEnabled) {
				flags |= 131072;
			}

			extra.extFlags = flags;
		}

		return extra;
	}

	/**
	 * Each flag is assigned in both branches, so every field is overwritten and bits outside the
	 * used positions are ignored. Example: flags 2 and extFlags 513 set dtx, adaptive and
	 * highQuality true and every other flag false.
	 */
	public void applyFlags(int flags, int extFlags) {
		if ((flags & 0x1) == 1)
			this.pollingEnabled = true;
		else
			this.pollingEnabled = false;

		if ((flags & 0x2) == 2)
			this.dtxEnabled = true;
		else
			this.dtxEnabled = false;

		if ((flags & 0x4) == 4)
			this.nackEnabled = true;
		else
			this.nackEnabled = false;

		if ((flags & 0x8) == 8)
			this.redundancyEnabled = true;
		else
			this.redundancyEnabled = false;

		if ((extFlags & 0x1) == 1)
			this.adaptiveEnabled = true;
		else
			this.adaptiveEnabled = false;

		if ((extFlags & 0x2) == 2)
			this.fecEnabled = true;
		else
			this.fecEnabled = false;

		if ((extFlags & 0x4) == 4)
			this.jitterBufferEnabled = true;
		else
			this.jitterBufferEnabled = false;

		if ((extFlags & 0x8) == 8)
			this.lowDelayEnabled = true;
		else
			this.lowDelayEnabled = false;

		if ((extFlags & 0x100) == 256)
			this.rtcpEnabled = true;
		else
			this.rtcpEnabled = false;

		if ((extFlags & 0x200) == 512)
			this.highQuality = true;
		else
			this.highQuality = false;

		if ((extFlags & 0x400) == 1024)
			this.encryptEnabled = true;
		else
			this.encryptEnabled = false;

		if ((extFlags & 0x800) == 2048)
			this.multiPathEnabled = true;
		else
			this.multiPathEnabled = false;

		if ((extFlags & 0x1000) == 4096)
			this.hdrEnabled = true;
		else
			this.hdrEnabled = false;

		if ((extFlags & 0x2000) == 8192)
			this.lowQuality = true;
		else
			this.lowQuality = false;

		if ((extFlags & 0x4000) == 16384)
			this.mediumQuality = true;
		else
			this.mediumQuality = false;

		if ((extFlags & 0x8000) == 32768)
			this.interlaced = true;
		else
			this.interlaced = false;

		if ((extFlags & 0x10000) == 65536)
			this.debugEnabled = true;
		else
			this.debugEnabled = false;

		if ((extFlags & 0x20000) == 131072)
			this.extendedEnabled = true;
		else
			this.extendedEnabled = false;
	}

	public void setServerAddress(String ip) {
		// Only the IP changes; port and transport keep their earlier values, 10916 and 1 unless
		// changed since.
		this.serverAddress.ip = ip;
	}

	/**
	 * The fallback and multicast setters replace all three parts of their address together.
	 */
	public void setFallbackAddress(String ip, int port, int transport) {
		this.fallbackAddress.ip = ip;
		this.fallbackAddress.port = port;
		this.fallbackAddress.transport = transport;
	}

	public void setMulticastAddress(String ip, int port, int transport) {
		this.multicastAddress.ip = ip;
		this.multicastAddress.port = port;
		this.multicastAddress.transport = transport;
	}

	public void resetMode() {
		// The four bits of the first flag word are reset to their base pattern, with only dtx on.
		this.dtxEnabled = true;
		this.pollingEnabled = false;
		this.nackEnabled = false;
		this.redundancyEnabled = false;

		// Keeps just the first tier found, in the order high, then medium, then low, and clears
		// rtcp, encrypt, multipath, hdr, interlaced, debug and extended in every branch.
		if (this.highQuality) {
			this.rtcpEnabled = false;
			this.highQuality = true;
			this.encryptEnabled = false;
			this.multiPathEnabled = false;
			this.hdrEnabled = false;
			this.lowQuality = false;
			this.mediumQuality = false;
			this.interlaced = false;
			this.debugEnabled = false;
			this.extendedEnabled = false;
		} else if (this.mediumQuality) {
			this.rtcpEnabled = false;
			this.highQuality = false;
			this.encryptEnabled = false;
			this.multiPathEnabled = false;
			this.hdrEnabled = false;
			this.lowQuality = false;
			this.mediumQuality = true;
			this.interlaced = false;
			this.debugEnabled = false;
			this.extendedEnabled = false;
		} else {
			this.rtcpEnabled = false;
			this.highQuality = false;
			this.encryptEnabled = false;
			this.multiPathEnabled = false;
			this.hdrEnabled = false;
			this.lowQuality = true;
			this.mediumQuality = false;
			this.interlaced = false;
			this.debugEnabled = false;
			this.extendedEnabled = false;
		}

		// Keeps one delivery mode. High quality forces adaptive; otherwise the first of adaptive,
		// fec and jitter buffer that is on is kept, and low delay is the fallback. Example: medium
		// quality with fec on and adaptive off ends with only fec on.
		if (this.highQuality) {
			this.adaptiveEnabled = true;
			this.fecEnabled = false;
			this.jitterBufferEnabled = false;
			this.lowDelayEnabled = false;
		} else if (this.adaptiveEnabled) {
			this.adaptiveEnabled = true;
			this.fecEnabled = false;
			this.jitterBufferEnabled = false;
			this.lowDelayEnabled = false;
		} else if (this.fecEnabled) {
			this.adaptiveEnabled = false;
			this.fecEnabled = true;
			this.jitterBufferEnabled = false;
			this.lowDelayEnabled = false;
		} else if (this.jitterBufferEnabled) {
			this.adaptiveEnabled = false;
			this.fecEnabled = false;
			this.jitterBufferEnabled = true;
			this.lowDelayEnabled = false;
		} else {
			this.adaptiveEnabled = false;
			this.fecEnabled = false;
			this.jitterBufferEnabled = false;
			this.lowDelayEnabled = true;
		}
	}
}
