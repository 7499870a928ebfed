// Stand-in for the vendor Linphone core's LinphoneCallParams with its PTT call fields.
package org.linphone.core;

public class LinphoneCallParams {
    String xml;
    String contentType;
    int callType;
    int foaoroacsu;
    int e2ee;
    int prioAttribute;
    int priority;
    boolean videoEnabled = true;
    String sipCallId;
    long onlineCallId;
    String callerMdn;
    String name;

    public LinphoneCallParams copy() {
        LinphoneCallParams p = new LinphoneCallParams();
        p.xml = xml;
        p.contentType = contentType;
        p.callType = callType;
        p.foaoroacsu = foaoroacsu;
        p.e2ee = e2ee;
        p.prioAttribute = prioAttribute;
        p.priority = priority;
        p.videoEnabled = videoEnabled;
        p.sipCallId = sipCallId;
        p.onlineCallId = onlineCallId;
        p.callerMdn = callerMdn;
        p.name = name;
        return p;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getCallType() {
        return callType;
    }

    public void setFoaoroacsu(int value) {
        this.foaoroacsu = value;
    }

    public void setE2ee(int value) {
        this.e2ee = value;
    }

    public void setPrioAttribute(int prioAttribute) {
        this.prioAttribute = prioAttribute;
    }

    public int getPrioAttribute() {
        return prioAttribute;
    }

    public int getpriority() {
        return priority;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public String getSipCallID() {
        return sipCallId;
    }

    public long getOnlineCallID() {
        return onlineCallId;
    }

    public String getCallerMDN() {
        return callerMdn;
    }

    public String getName() {
        return name;
    }
}
