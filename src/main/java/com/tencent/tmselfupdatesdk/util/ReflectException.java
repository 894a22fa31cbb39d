package com.tencent.tmselfupdatesdk.util;

/**
 * The unchecked exception every failed reflective lookup or call of Reflection ends in; it wraps
 * the cause.
 */
public class ReflectException extends RuntimeException {

	public ReflectException(Throwable cause) {
		super(cause);
	}
}
