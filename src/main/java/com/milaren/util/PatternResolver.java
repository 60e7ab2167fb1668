package com.milaren.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Replaces [$key] tokens with map values, and expands list-valued keys into one string per listed
 * value.
 */
public class PatternResolver {
	
	private static final String PATTERN_KEY_START = "[$";
	private static final String PATTERN_KEY_END = "]";
	
	protected final Map<String,String> keyValues;
	private Map<String,List<String>> keyLists;
	
	
	public PatternResolver(Map<String,String> keyValues) {
		this.keyValues = keyValues;
	}
	
	
	public void setMultiMap(Map<String,List<String>> keyLists){
		this.keyLists = keyLists;
	}
	
	
	/**
	 * This method will look for the given keys defined by the
	 * PATTERN_KEY_START and PATTERN_KEY_END variables and fill them
	 * with the values from the map given at construction
	 * @param source
	 * @return the source with all known keys replaced
	 */
	public String resolve(String source){
		// if the source string does not have any of the key character sequence
		// then return the source string
		if (source.contains(PATTERN_KEY_START) == false){
			// A null source throws NullPointerException here.
			return source;
		}
		
		if (keyValues == null){
			return source;
		}
		
		String result = source;
		for (Map.Entry<String,String> entry : keyValues.entrySet()) {
			// Every occurrence of a known key is replaced; unknown tokens stay. If a value itself
			// contains a token, whether it gets replaced depends on map iteration order.
			result = result.replace(PATTERN_KEY_START + entry.getKey() + PATTERN_KEY_END, entry.getValue());
		}
		
		return result;
	}
	
	
	
	
	public List<String> resolveListValues(String source){
		source = resolve(source);
		List<String> sources = new ArrayList<String>();
		sources.add(source);
		return resolveListValues(sources);
	}
	
	
	/**
	 * Results are appended key by key, not combined. For example, keyLists {a:[1,2], b:[x]} on
	 * "[$a][$b]" give "1[$b]", "2[$b]", "[$a]x" in map order.
	 */
	private List<String> resolveListValues(List<String> sources){
		if (keyLists==null)
			return sources;
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String,List<String>> entry : keyLists.entrySet()) {
			List<String> partresult = resolveListValues(sources,entry.getKey(),entry.getValue());
			result.addAll(partresult);
		}
		return result;
	}
	
	
	private List<String> resolveListValues(List<String> sources, String key, List<String> values){
		List<String> result = new ArrayList<String>();
		for (String source:sources){
			if (!source.contains(PATTERN_KEY_START))
				result.add(source);
			for (String value:values){
				String newnumber = source.replace(PATTERN_KEY_START + key + PATTERN_KEY_END, value);
				result.add(newnumber);
			}
		}
		return result;
	}
	
	
	/**
	 * Token extraction is left to StringUtils.findTokens with the same delimiters resolve uses.
	 */
	public static List<String> getKeys(String pattern){
		return StringUtils.findTokens(pattern, PatternResolver.PATTERN_KEY_START, PatternResolver.PATTERN_KEY_END);
	}
	
	
	
	// a little test
	public static void main(String[] params){
		String pattern = "Anda [$timestamp] gogo[$hurra]";
		String pattern_error = "Anda [$timestamp] gogo[$hurra";
		String pattern_error2 = "Anda [$time[$stamp] gogo[$hur]ra";
		
		List<String> keys = PatternResolver.getKeys("Anda [$timestamp] gogo[$hurra]");
		System.out.println("Pattern Anda [$timestamp] gogo[$hurra] lead to these keys : "+keys);
		
		keys = PatternResolver.getKeys("Anda [$timestamp] gogo[$hurra");
		System.out.println("Pattern Anda [$timestamp] gogo[$hurra lead to these keys : "+keys);
		
		keys = PatternResolver.getKeys("Anda [$time[$stamp] gogo[$hur]ra");
		System.out.println("Pattern Anda [$time[$stamp] gogo[$hur]ra lead to these keys : "+keys);
		
	}
	
}
