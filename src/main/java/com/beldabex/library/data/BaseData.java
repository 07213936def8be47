/*
 * Holds one ad's code and package name, which LibUtils joins as code:package when it saves an ad
 * list.
 */
package com.beldabex.library.data;

public class BaseData {
	public String code;
	public String packageName;
}
