package com.garmevik.exceptions;

public class ErrorCodeException extends Exception{
	int code = 0;
	
	/**
	 * Carries only an integer code. No message is set, so getMessage returns null.
	 */
	public ErrorCodeException(int messageCode){
		code = messageCode;
	}
	
	public int getCode(){
		return code;
	}
}
