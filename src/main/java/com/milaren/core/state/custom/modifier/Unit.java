/*
 * Describes one display unit: a linear conversion value*multiplier + additive, a number format,
 * and fixed text before and after the number. unitize formats a raw value for display, and convert
 * parses such text back and inverts the linear step.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.state.StateConstants;
import com.milaren.reader.ParserUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Unit{
	private static final Logger logger = LoggerFactory.getLogger(Unit.class);

	private static final String PARAM_MULTIPLIER = "multiplier";
	private static final String PARAM_ADDITIVE = "additive";
	private static final String PARAM_PREFIX = "prefix";
	private static final String PARAM_POSTFIX = "postfix";
	private static final String PARAM_PATTERN = "pattern";
	private static final String PARAM_LOCALE = "locale";


	private static final double DEFAULT_MULTIPLIER = 1.0;
	private static final double DEFAULT_ADDITIVE = 0.0;
	private static final String DEFAULT_PREPOSTFIX = "";
	private static final String DEFAULT_LOCALE = null;

	private final double multiplier;
	private final double additive;

	private final String prefix, postfix;

	private final NumberFormat format;

	Unit(String formatpattern, String locale, String multiplier, String additive, String prefix, String postfix){
		// Null or empty text falls back to the defaults, so an empty parameter map yields an
		// identity unit: multiplier 1, additive 0, and no prefix or postfix.
		this.multiplier = (multiplier != null && !multiplier.equals(""))? ParserUtil.parseDouble(multiplier) : DEFAULT_MULTIPLIER;
		this.additive = (additive != null && !additive.equals(""))? ParserUtil.parseDouble(additive) : DEFAULT_ADDITIVE;

		this.prefix = prefix != null?prefix:DEFAULT_PREPOSTFIX;
		this.postfix = postfix != null?postfix:DEFAULT_PREPOSTFIX;

		format = createFormat(formatpattern, locale);
	}
	
	/**
	 * Absent keys give null, which the constructor replaces with defaults.
	 */
	public static final Unit createUnitFromTable(Map<String, String> parameters){
		
		String mult = parameters.get(PARAM_MULTIPLIER);
		String add = parameters.get(PARAM_ADDITIVE);
		String pre = parameters.get(PARAM_PREFIX);
		String post = parameters.get(PARAM_POSTFIX);

		String pattern = parameters.get(PARAM_PATTERN);
		String language = parameters.get(PARAM_LOCALE);

		return new Unit(pattern, language, mult, add, pre, post);
	}

	private NumberFormat createFormat(String pattern, String language){
		NumberFormat result = null;

		Locale locale = null;
		// No language, or 'default', keeps locale null and uses the shared float format; 'user'
		// takes the JVM default locale; any other text is treated as a language code.
		if(language != null && ! language.equalsIgnoreCase("default")){
			if(language.equalsIgnoreCase("user")){
				locale = Locale.getDefault();
			}	else {
				//override the default locale
				locale = new Locale(language);
			}
		}

		if(locale != null){
			result = NumberFormat.getInstance(locale);
			result.setGroupingUsed(false);
			result.setMinimumFractionDigits(1);
		}
		else{
			// Cloned so that applying a pattern below does not change the shared format.
			result = (NumberFormat) StateConstants.FLOAT_NUMBERFORMAT.clone();
		}

		if(pattern != null){
			if(result instanceof DecimalFormat){
				((DecimalFormat) result).applyPattern(pattern);
			}else{
				logger.error("DEVERROR - the localized format unexpectedly was not a decimalformat : {}", result.getClass());
			}

		}
		return result;
	}

	String unitize(double invalue){
		double unitvalue = this.getUnitizedNumber(invalue);
		// Example: multiplier 1.8, additive 32, postfix 'F' and an English locale format turn 100
		// into 212, printed as '212.0F' because at least one fraction digit is kept.
		return prefix + format.format(unitvalue) + postfix;
	}

	double getUnitizedNumber(double invalue){
		return invalue*multiplier + additive;
	}

	private double parseToNumber(String input) throws ParseException{
		//the input string has to be parsed, and chars around have to be removed.
		String resultstr = input;
		// Prefix and postfix are stripped only when they are non-empty and actually present, so
		// text typed without them still parses.
		if(!prefix.equals(DEFAULT_PREPOSTFIX) && resultstr.startsWith(prefix)){
			resultstr = resultstr.substring(prefix.length());
		}
		if(!postfix.equals(DEFAULT_PREPOSTFIX) && resultstr.endsWith(postfix)){
			resultstr = resultstr.substring(0, resultstr.length()-postfix.length());
		}
		return format.parse(resultstr).doubleValue();
	}

	double convert(String input) throws ParseException{
		double result = parseToNumber(input);

		// Example: with the unit above, '212.0F' parses to 212, and (212 - 32) / 1.8 gives back
		// 100.
		return (result-additive)/multiplier;
	}


}
