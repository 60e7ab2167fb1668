package com.milaren.util;

public class XMLEscapeConverter {
	
	
	// Struct to make mapping from escape sequence to character
	private static class MapPair {
		public String escSequence;
		public char character;
		
		public MapPair( String esc, char ch)
		{
			escSequence = esc;
			character = ch;
		}
	}

	// map "&amp;" -> '&' etc
	private static MapPair mappings[] = {
		new MapPair( "&amp;", '&' ),
		new MapPair( "&lt;",  '<' ),
		new MapPair( "&gt;",  '>' ),
		new MapPair( "&quot;",'"' ),
		new MapPair( "&apos;",'\'')
	};
	
	
	/**
	 * Traverses a string and convert escape sequences to the corresponding characters.
	 * 
	 * E.g.: "test&lt;br&gt;string" => "test<br>string"
	 * 
	 * @param string to convert
	 * @return unescaped string
	 */
	
	public static String unescapeXml(String string) {
		// Single pass, so "&amp;lt;" becomes "&lt;", not "<". Unknown sequences keep the '&' as
		// is.
		StringBuffer normalString = new StringBuffer();	// new string with escape sequences replaced by their characters
		int position = 0; 								// position in stringtraversal

		while(true) { 									// loops through whole string

			//Find next ampersand (&)
			int andSign = string.indexOf('&', position); 
			if(andSign<0) { 							// Didn't found, so end
				normalString.append( string.substring(position) );
				break;
			}
			if(andSign>0) 								// Append data between position and ampersand
				normalString.append( string.substring(position, andSign) );

			//
			// Find escape-sequence and try to match in mappings, 
			// replace with correct symbol
			//

			int i=0;									//Will be used to know if a match was found from the mappings list

			for(i=0; i<mappings.length; i++) {			//loop to search for escape sequences

				String escSequence = mappings[i].escSequence;

				// Is the match found?
				if( string.startsWith(escSequence, andSign) ) {			

					normalString.append(mappings[i].character);			// Add corresponding character
					position = andSign + escSequence.length();	 		// Set position after escSequence.
					break;	
				}
			}

			// no escape sequence found, add just '&' ands raise position
			if(i == mappings.length) {

				normalString.append('&');
				position = andSign + 1; 
			}

		}		

		return normalString.toString();
	}


	/**
	 * Escape all illegal xml characters with their entity references if they are not escaped already.
	 * 
	 * Returns the string unchanged if it is null, blank or contains nothing to escape.
	 * 
	 * @param s - string to be converted
	 * @return String - converted string
	 */
	public static String escapeXML(String s) {

		// Blank strings are returned unchanged, as are strings whose only '&' characters already
		// start one of the five entities.
		if( s == null || s.trim().equals("") || !containsIllegalXMLCharacters(s)) {
			return s;
		}

		StringBuffer b = new StringBuffer();

		boolean matched = false; // will say true if match is found
		int len = s.length();
		//start looping through string
		for (int i=0; i < len; i++) {

			char c = s.charAt(i); 	// current character
			matched = false; 		

			for(MapPair pair: mappings) { // loops through all possible illegal chars
				//match found (both character or reference:&amp; for '&')
				if( pair.character == c && !alreadyQuotedXmlCharacter(s, i)) { // matches and not already converted

					b.append(pair.escSequence); // add xml escape-code
					matched = true; // sett match to true. no non escaped string are added
				}
			}

			//not a match
			if(!matched) {
				b.append(c); //append the string
			}
		}

		return b.toString(); //return the whole string converted
	}


	/**
	 * Remove illegal xml characters from a string. 
	 * 
	 * NOTE: May remove significant information from any xml document.
	 * 
	 * Returns the string unchanged if it is null or blank.
	 * 
	 * @param s - string to be converted
	 * @return String - converted string
	 */
	public static String removeIllegalXMLCharacters(String s) {

		if( s == null || s.trim().equals("") ) { //no string to convert
			return s; // return empty, null or blank string
		}

		StringBuffer b = new StringBuffer();

		for (int i=0; i < s.length(); i++) { //start looping through string
			char c = s.charAt(i);

			switch(c) { //check for illegal characters and remove 
			case '"':
			case '<':
			case '>':
			case '&':
			case '\'': continue; // skip these
			default: b.append(c); break;	
			}
		}

		return b.toString();
	}


	/**
	 * Check and return true if string contains illegal xml characters ( & ' < " > ) not already escaped
	 * @param s - String to check
	 * @return boolean - true if characters needs escaping
	 */
	public static boolean containsIllegalXMLCharacters(String s) {

		if( s == null || s.trim().equals("") ) { //no string to convert
			return false;
		}

		for (int i=0; i < s.length(); i++) { //start looping through string
			char c = s.charAt(i);

			switch(c) { //check for illegal characters 
			case '"':
			case '<':
			case '>': return true;
			// A '&' that starts one of the five entities needs no escaping.
			case '&': if(alreadyQuotedXmlCharacter(s, i)) break; else return true;
			case '\'': return true;							
			}
		}

		return false;		
	}

	/**
	 * check if value is already converted
	 * @param s - the whole string to check
	 * @param index - the position of the character to check
	 * @return boolean - true if an escape sequence starts at this position
	 */
	private static boolean alreadyQuotedXmlCharacter( String s, int index ) {

		char c = s.charAt(index);

		if( c != '&') { // not the start of an escape sequence
			return false;
		}

		int rest = s.length()-index; //check if there is room for more converted characters

		for(MapPair pair: mappings) 
		{
			// The length check keeps substring from running past the end of s.
			if(pair.escSequence.length()<=rest && pair.escSequence.equals(s.substring(index, index+pair.escSequence.length())) ) { 
				return true; // table get match and there are room in string
			}
		}

		return false;
	}

}
