package com.milaren.core.state.calculation;

import com.milaren.core.system.ResultReporter;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.RemoteIO;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component has to be very careful about values, since it will be
 * completely dependent on the Delivered VBIS, both for parameter names and
 * values. It should, in particular, not be introduced to errorneous values.
 */
public class CalculationToVBISExporter extends CalculationExporterSkeleton {

    private static final Logger logger = LoggerFactory.getLogger(CalculationToVBISExporter.class);

    private final RemoteIO vbiscontgroller;

    private final boolean autoInput;


    private final String vbisActionId;

    /**
     * This value holds the last received result. Since the communication with the server is asynchronous, a
     * 'result' could be received at any time. The result then has to be stored and applied when the inputCalculation
     * is called.
     */
    private String lastReceivedResult = null;


    public CalculationToVBISExporter(String _id, String _holderID, String _vbisActionId, boolean _autoInput, RuntimeEnvironment system, RemoteIO remoteIO, ExchangedCalculation _buffer) {
        super(_id, _holderID, system, _buffer);
        this.vbiscontgroller = remoteIO;
        this.vbisActionId = _vbisActionId;
        this.autoInput = _autoInput;
    }


    /**
     * Output the contents of the buffer to the VBIS Server.
     * @throws IOException is thrown if output cannot be generated
     */
    @Override
    public void outputCalculation() throws IOException {

        // Null data means there is nothing to send, so the server is never contacted.
        String outputString = super.getCalculationData();
        if (outputString == null) {
            return;
        }


        logger.trace(DebugController.MARK, "outputting the following xml file : /n {}", outputString);

        // The reporter may fire at any later time, after this method has returned.
        ResultReporter resultReporter = new ResultReporter() {
            @Override
            public void reportResult(String result) {
                // A null result is dropped and the earlier lastReceivedResult is kept.
                if (result == null) {
                    logger.error("Received invalid result");
                    return;
                }
                // This must be stored before inputCalculation runs, because inputCalculation reads
                // this field.
                lastReceivedResult = result;
                if (autoInput) {
                    // reportResult declares no checked exceptions, so the IOException from
                    // inputCalculation is caught and logged here.
                    try {
                        inputCalculation();
                    } catch (Exception e) {
                        logger.error("Received exception from autoinput", e);
                    }
                }
            }
        };
        vbiscontgroller.calculateOnServer(resultReporter, vbisActionId, outputString);

    }

    @Override
    public void outputCalculation(URL url) throws IOException {

        // this functionality has no point in this class
        logger.error("meaningless for CalculationToVBIS Export");

    }


    @Override
    public boolean inputCalculation() throws IOException {

        // The stored result is not cleared, so each call applies the same last result again.
        String inputString = lastReceivedResult;

        if (inputString == null) {
            logger.error("Did not recetve any result yet");
            return false;
        }

        logger.trace(DebugController.MARK, "inputting the following xml file : /n {}", inputString);

        boolean flag = super.inputParameterTag(inputString);

        return flag;

    }


    @Override
    public boolean inputCalculation(URL url) throws IOException {

        // this functionality has no point in this class
        logger.error("meaningless for CalculationToVBIS Export");

        // False tells the caller that nothing was read.
        return false;
    }



}
