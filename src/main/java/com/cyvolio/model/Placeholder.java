package com.cyvolio.model;

/**
 * Empty base of CallRecord2; the call session that the phone modules hand out.
 */
public class Placeholder {
}
