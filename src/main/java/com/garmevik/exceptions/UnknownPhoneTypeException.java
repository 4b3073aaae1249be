/*
 * Defines a checked exception carrying an integer code; the field is package-private, so code in
 * the same package can also change it.
 */
package com.garmevik.exceptions;

public class UnknownPhoneTypeException extends Exception{
	int code = 0;
	
	/**
	 * Carries only an integer code. No message is set, so getMessage returns null.
	 */
	public UnknownPhoneTypeException(int messageCode){
		code = messageCode;
	}
	
	public int getCode(){
		return code;
	}
}
