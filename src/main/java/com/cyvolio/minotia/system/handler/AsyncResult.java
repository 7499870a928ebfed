package com.cyvolio.minotia.system.handler;

public class AsyncResult {
	/**
	 *  Result of the operation. When notified through a Registrant
	 *  with a user object, this holds the Registrant's userObj.
	 */
	public Object result;

	/**
	 *  This is the Object that will be returned to the caller.  
	 *  Only valid if this is returned via Message.obj.
	 */
	public Object userObj;

	/**
	 *  This is set if the operation failed. 
	 */
	public Throwable exception;

	/**
	 * Returns new AsyncResult holding the given result, user object
	 * and exception.
	 */
	public AsyncResult(Object _result, Object _userObj, Throwable _exception) {
		this.result = _result;
		this.userObj = _userObj;
		this.exception = _exception;
	}
}
