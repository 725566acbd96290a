/*
 * Stand-in for the maker's library it.velreria.kahuna (not available): only the members that s4fs calls.
 */
package it.velreria.kahuna.lang;

public class XString {

	/**
	 * Replaces every occurrence of search in text with replacement, literally (no pattern).
	 */
	public static String replaceAll(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}
}
