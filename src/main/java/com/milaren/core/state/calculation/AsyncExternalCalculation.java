package com.milaren.core.state.calculation;

import com.milaren.core.saveload.SaveLoadAble;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * - wraps a straightforward export.
 * - execute simply updates current calculation data
 * to prevent recalculating over and over if old
 * version of data has already been calculated
 * - calculations are saved in two distinct tags: the input and the 
 * output of the calculation. When loaded both are set.
 * - listener is notified upon ready calculations (previous calculations
 * might be intercepted). The listener is notified directly when loading (if 
 * the output of the last calculation is stored)
 */
public class AsyncExternalCalculation implements Calculation, CalculationExporter, ExchangedCalculation, AsyncResultReporter, SaveLoadAble {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.calculation.AsyncExternalCalculation");
	private AsyncCalcListener listener = null;
	private CalculationExporterSkeleton myexporter = null;
	
	/**
	 * Any exporter other than a CalculationExporterSkeleton fails this cast. The ID, validity and
	 * input/output methods below all delegate to myexporter, so it must be set before any of them
	 * is called.
	 */
	void setCalculationExporter(CalculationExporter exp) {
		myexporter = (CalculationExporterSkeleton) exp;
	}
	
	private CalcParameterCollectionImpl currentParameters = null;
	private CalcParameterCollectionImpl lastCalculationInput = null;
	private CalcParameterCollectionImpl lastCalculationOutput = null;
	
	private static final boolean LASTVALIDRESULTCHECK = true;
	
	
	public AsyncExternalCalculation() {
		//should not do anything special here
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	/**
	 * execute in an async calculation - we note the input, and 
	 * ask (deliver) the parent for calculation
	 * @param newparameters
	 */
	@Override
	public synchronized boolean execute(CalcParameterCollection newparameters) {
		// Only CalcParameterCollectionImpl is accepted; any other CalcParameterCollection fails
		// this cast.
		CalcParameterCollectionImpl parameters = (CalcParameterCollectionImpl) newparameters;
		//Check if we have done this calculation already
		boolean lastCalculationIsPresent = (lastCalculationInput != null && lastCalculationOutput!=null);
		
		// A result counts as reusable only if both the pure inputs match the last input and the
		// parameters match the last output. Otherwise the request is treated as new.
		if(lastCalculationIsPresent && parameters.pureInputParametersMatch(lastCalculationInput) &&
				parameters.parametersMatch(lastCalculationOutput)
				) {
			//return the same result - set things as invalid according to this
			parameters.setInvalidFlags(lastCalculationOutput.isInvalid());
			currentParameters = parameters.deepClone();
			return true;
		} 
		
		//We have not done this calculation
		currentParameters = parameters.deepClone();

		// This runs after the clone, so currentParameters keeps the caller's flags. Only the
		// caller's object is marked invalid until updateParameters delivers a result.
		parameters.setInvalidFlags(true); //initially set things as invalid
		
		// True means the request was accepted, not that a result exists yet.
		return true; //actual calculation is asynchronous
	}

	@Override
	public CalcParameterCollection getParameters() {
		if(currentParameters==null) {
			logger.error("No parameters ready for export. Returning an empty set of parameters");
			return new CalcParameterCollectionImpl();
		}
		return currentParameters.deepClone();
	}

	@Override
	public void updateParameters(CalcParameterCollection param) {
		//this might be called more than once - E.g. with a complete set of values other values might update
		lastCalculationInput = currentParameters.deepClone();
		// The passed object itself is kept and has its invalid flags cleared, so the caller's
		// collection changes too.
		lastCalculationOutput = (CalcParameterCollectionImpl) param;
		lastCalculationOutput.setInvalidFlags(false); //receiving new parameters is a signal that things are valid
		currentParameters = lastCalculationOutput.deepClone();
		notifyListener(lastCalculationOutput);
	}

	//TODO: this is not completely synchronized - does it matter???
	@Override
	public void setListener(AsyncCalcListener listener) {
		// A stored output is replayed at once, so a listener attached after loadTag still gets the
		// loaded result.
		this.listener = listener;
		if(lastCalculationOutput!=null) {
			notifyListener(lastCalculationOutput);
		}
		//listener is notified on load!
	}
	
	private synchronized void notifyListener(CalcParameterCollection result) {
		if(listener == null) {
			logger.warn(DebugController.DEV,"Surprisingly there is no listener attached to {}",this);
			return;
		}
		// Results are always reported as valid; no path here reports false.
		listener.receiveResult(true, result);
	}

	private static final String XML_LAST_CALC_INPUT = "last_calc_input";
	private static final String XML_LAST_CALC_OUTPUT = "last_calc_output";
	
	@Override
	public Tag getSaveTag(String tagname) {
		Tag res = Tag.createTag(tagname);
		if(lastCalculationInput!=null) {
			Tag lastInput = lastCalculationInput.toXMLTag(XML_LAST_CALC_INPUT);
			res.addSubTag(lastInput);
		}
		if(lastCalculationOutput!=null) {
			Tag lastOutput = lastCalculationOutput.toXMLTag(XML_LAST_CALC_OUTPUT);
			res.addSubTag(lastOutput);
		}
		return res;
	}

	@Override
	public void loadTag(Tag t) {
		// Both fields are cleared first, so a missing subtag does not leave data from an earlier
		// state behind.
		lastCalculationInput = null;
		Tag subtag = t.getSubtag(XML_LAST_CALC_INPUT);
		if(subtag != null) {
			lastCalculationInput = new CalcParameterCollectionImpl(subtag);
		}
		lastCalculationOutput = null;
		subtag = t.getSubtag(XML_LAST_CALC_OUTPUT);
		if(subtag!=null) {
			lastCalculationOutput = new CalcParameterCollectionImpl(subtag);
			
		}
		// The output wins over the input. With neither tag, currentParameters is null and
		// getParameters returns an empty collection.
		currentParameters = lastCalculationInput;
		if(lastCalculationOutput!=null) {
			currentParameters = lastCalculationOutput;
			if(listener!=null) { //TODO: this might cause problems - is this necessary?
				//set listener -> determine if this has already been callulated
				notifyListener(lastCalculationOutput);
			}
			
		}
	}

	
	
	//Simple external exchanged::::::
	@Override
	public String getID() {
		return myexporter.getID();
	}

	@Override
	public String getHolderID() {
		return myexporter.getHolderID();
	}

	@Override
	public boolean inputCalculation() throws IOException {
		return myexporter.inputCalculation();
	}

	@Override
	public boolean inputCalculation(final URL url) throws IOException {
		return myexporter.inputCalculation(url);
	}

	@Override
	public void outputCalculation() throws IOException {
		myexporter.outputCalculation();
	}

	@Override
	public void outputCalculation(final URL url) throws IOException {
		myexporter.outputCalculation(url);
	}

	@Override
	public String getCalculationData() {
		return myexporter.getCalculationData();
	}

	@Override
	public boolean isValid() {
		return myexporter.isValid();
	}
	

}
