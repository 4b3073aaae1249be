/*
 * A checked exception that either takes a plain message and cause, or builds its message from the
 * object being validated, the field name and the rejected value. The three private helpers nest:
 * first the field sentence, then the value sentence, then an optional detail appended after a
 * space.
 */
package com.garmevik.exceptions;

public class InvalidValueException extends Exception {

	public InvalidValueException() {
		super();
	}

	public InvalidValueException(String the_message) {
		super(the_message);
	}

	public InvalidValueException(Throwable wrapped_exception) {
		super(wrapped_exception);
	}

	public InvalidValueException(String the_message, Throwable wrapped_exception) {
		super(the_message, wrapped_exception);
	}

	public InvalidValueException(Object validatingObject, String fieldName, Object invalidValue) {
		super(describeInvalidValue(validatingObject, fieldName, invalidValue));
	}
	
	public InvalidValueException(Object validatingObject, String fieldName, Object invalidValue, String the_message) {
		super(describeInvalidValueWithDetail(validatingObject, fieldName, invalidValue, the_message));
	}
	
	private static String describeInvalidField(Object validatingObject, String fieldName){
		StringBuilder desc = new StringBuilder();
		desc.append("The ");
		if (validatingObject != null) {
			desc.append(validatingObject.getClass().getSimpleName());
		} else {
			desc.append("[null]");
		}
		desc.append(" object contains an invalid value for the ");
		if (fieldName != null) {
			desc.append(fieldName);
		} else {
			desc.append( "[null]");
		}
		desc.append(" member field.");
		return desc.toString();
	}
	
	/**
	 * A Foo object, field rate and value 7 give 'The Foo object contains an invalid value for the
	 * rate member field. The invalid value is 7.'; any null part prints as [null].
	 */
	private static String describeInvalidValue(Object validatingObject, String fieldName, Object invalidValue){
		StringBuilder desc = new StringBuilder();
		desc.append(describeInvalidField(validatingObject, fieldName));
		desc.append(" The invalid value is ");
		if (invalidValue != null) {
			desc.append(invalidValue.toString());
		} else {
			desc.append("[null]");
		}
		desc.append(".");
		return desc.toString();
	}

	private static String describeInvalidValueWithDetail(Object validatingObject, String fieldName, Object invalidValue, String the_message){
		// A null the_message appends the text 'null' after the space.
		return describeInvalidValue(validatingObject, fieldName, invalidValue) + " " + the_message;
	}
}
