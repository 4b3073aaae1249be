package com.garmevik.util;

/**
 * This class is used to hold a method name and the class in which it is declared.
 *
 */
public class MethodFilterEntry {
	/**
	 * Logger matches callers against declaringClass.getName() plus "." plus methodName.
	 */
	public Class declaringClass;
	public String methodName;
}
