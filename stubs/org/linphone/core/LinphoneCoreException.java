// Stand-in for the vendor Linphone core's LinphoneCoreException.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
