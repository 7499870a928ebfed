/*
 * Plain holder of a file size, jid and text.
 */
package org.valvotor;

public class LocalSMS {
  long fileSize;
  String jid;
  String text;
}
