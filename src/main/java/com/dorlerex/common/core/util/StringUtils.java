/*
 * Makes the commons-lang3 StringUtils static methods available under this package.
 */
package com.dorlerex.common.core.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
