package com.milaren.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides some static utility methods for manipulating strings
 */
public class StringUtils {

	private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);

	/**
	 * @param template a string where parts of it will be replaced by the <code>replace</code> string
	 * @param pattern defines the string to be replace in <code>template</code>. This must be constant text, variable not allowed (e.g. "foo42bar" and the pattern is "foo")
	 * @param replace the string the pattern part of <code>template</code> will be replaced with
	 * 
	 * @return the string <code>template</code> where all occurrences of the <code>pattern</code> is replaced by <code>replace</code> 
	 */
	public static String replaceInString(String template, String pattern, String replace) {

		if (template == null || pattern == null || replace == null)
			return template;

		int index = template.indexOf( pattern );
		if ( index < 0 )
			return template;

		String retval = "";

		if ( index >= 0 )
			retval = template.substring( 0, index );

		retval += replace;

		index += pattern.length();

		if ( index < template.length() )
			retval += replaceInString( template.substring(index), pattern, replace );

		return retval;
	}

	/**
	 * Every character of separator is a delimiter and empty tokens are dropped. Example: "a,,b"
	 * with "," gives [a, b].
	 */
	public static String[] split( String str, String separator )
	{
		StringTokenizer tokenizer = new StringTokenizer( str, separator );
		int i = tokenizer.countTokens();
		String[] toks = new String[i];

		i = 0;
		while( tokenizer.hasMoreTokens() ) {
			toks[i] = tokenizer.nextToken();
			i++;
		}

		return toks;
	}

	/**
	 * Find all substrings of <code>pattern</code> contained in matching <code>start</code> and <code>end</code> .
	 * 
	 * @param pattern the string <code>start</code> and <code>end</code> where it shall matched against
	 * @param start the start string
	 * @param end the end string
	 * 
	 * @return a list of all substrings of pattern between a start token and a matching end token
	 */
	public static List<String> findTokens( String pattern, String start, String end ) 
	{
		// Unclosed start returns the tokens found so far. Example: ("x[a]y[b]", "[", "]") gives
		// [a, b].
		ArrayList<String> result = new ArrayList<String>();

		int index = pattern.indexOf( start );
		int index_end;
		int ls = start.length();

		while ( index >= 0 ) {
			// find closing end string
			index_end = pattern.indexOf( end, index + ls );
			if ( index_end < 0 ) {
				logger.error( "findTokens - SYNTAXERROR in pattern '{}' : Starting '" + start + "' at position " + index + " must be matched by a '" + end, pattern );
				return result;
			}
			else {
				String key = pattern.substring( index+ls, index_end );
				result.add( key );
			}

			// find next start string
			index = pattern.indexOf( start ,  index_end );
		}

		return result;
	}

	/**
	 * break string into a collection of type <code>T</code> elements using the given separator and function f to produce elements of type T
	 * @param s the string to break in substrings
	 * @param separator the separator regular expression
	 * @param f function used to parse/map substring to type T.
	 * @return list of substrings of s
	 */
	public static final <T> List<T> toList(String s, String separator, Function<String, ? extends T> f) {

		List<T> c = new ArrayList<T>();
		if (s != null) {
			String[] subStrs = (s).split(separator);
			for (String subStr : subStrs) {
				if ( ! subStr.isEmpty() ){
					String trimmed = subStr.trim();
					try {
						T element = f.apply(trimmed);
						c.add( element );					
					} catch ( Exception e ) {
						logger.error("Failed applying function '{}' on value: {}", f, subStr);
					}
				}
			}
		}

		return c;
	}

	/**
	 * break string into a collection of type <code>String</code> elements using the given separator
	 * @param s the string to break in substrings
	 * @param separator the separator regular expression
	 * @return list of substrings of s
	 */
	public static final List<String> toList(String s, String separator){
		return toList(s, separator, x -> x);
	}

	/**
	 * break string into a collection of type <code>String</code> elements using comma as separator
	 * @param s the string to break in substrings delimited by comma
	 * @return list of substrings of s
	 */
	public static final List<String> toList(String s){
		return toList(s,",");
	}

	/**
	 * Concatenate all substrings in collection to one big string formatted with list separator character.
	 * @param c the collection of substrings to format
	 * @param separator separator string used between substrings in concatenation
	 * @return string
	 */
	public static final String toString(Collection<? super String> c, String separator) {

		// Each element is prefixed with separator, and the first one is then removed. Example: [a,
		// b] with ", " becomes ", a, b" and then "a, b". The final trim also strips outer
		// whitespace of the elements.
		StringBuilder sb = new StringBuilder();
		if (c != null) {
			for (Object s:c) {
				sb.append(separator).append(s);
			}
		}
		return sb.toString().replaceFirst(Pattern.quote(separator), "").trim();
	}

	/**
	 * Concatenate all substrings in collection to one big string separated with comma.
	 * @param c the collection of substrings to format
	 * @return string
	 */
	public static final String toString(Collection<String> c) {
		return toString(c, ",");
	}
}
