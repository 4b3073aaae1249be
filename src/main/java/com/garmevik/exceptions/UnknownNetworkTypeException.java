/*
 * Defines a checked exception whose only payload is an integer code, which callers read back
 * through getCode.
 */
package com.garmevik.exceptions;

public class UnknownNetworkTypeException extends Exception{
	private int code = 0;
	
	/**
	 * Carries only an integer code. No message is set, so getMessage returns null.
	 */
	public UnknownNetworkTypeException(int messageCode){
		code = messageCode;
	}
	
	public int getCode(){
		return code;
	}
}
