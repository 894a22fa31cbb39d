package com.tencent.tmselfupdatesdk.util;

/**
 * Stands for the type of a null argument when Reflection matches parameters; it matches any
 * parameter type.
 */
final class NullArgument {

	private NullArgument() {
	}
}
