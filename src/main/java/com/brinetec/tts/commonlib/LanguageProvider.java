/*
 * Declares a one-method interface through which implementers report a language as a String.
 */
package com.brinetec.tts.commonlib;

public interface LanguageProvider {
	public String getLanguage();
}
