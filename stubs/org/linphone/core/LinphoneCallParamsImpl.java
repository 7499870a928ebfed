// Stand-in for the vendor Linphone core's LinphoneCallParamsImpl (params over a native pointer).
package org.linphone.core;

public class LinphoneCallParamsImpl extends LinphoneCallParams {
    public LinphoneCallParamsImpl(long nativePtr) {
    }
}
