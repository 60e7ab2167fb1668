/*
 * Judges completeness from the records of a data transformer named by the "dte" constant.
 * isComplete runs runDte, which checks that the transformer exists and turns each record into one
 * message. The numbered entries of a record's "message_input" group give the message texts, and
 * its "severity" property, or the default severity, sets the level. The result is true only when
 * every record resolves to INFO; WARN or ERROR on any record makes it false.
 */
package com.milaren.core.complete;

import com.milaren.exporter.dte.ItemRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TOACheckVarComplete extends CompleterSkeleton
{
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.complete.TOACheckVarComplete");

	private static final String PROPERTY_GROUP_ID = "message_input";

	private static final String PROPERTY_SEVERITY = "severity";

	private static final String DATA_DTE = "dte";

	private static final String CONSTANT_DEFAULT_SEVERITY = "default_severity";

	/**
	 * Severities that let a record count as complete; INCOMPLETEONSEVERITY holds those that do
	 * not, and interpretRecord checks that set first.
	 */
	private static final Collection<Severity> COMPLETEONSEVERITY = Arrays.asList(new Severity[]
	{ Severity.INFO });

	private static final Collection<Severity> INCOMPLETEONSEVERITY = Arrays.asList(new Severity[]
	{ Severity.ERROR, Severity.WARN });

	// local copy, with possible overridden value
	private Severity default_severity_local = DEFAULT_SEVERITY;

	/* The dte whose records produce the messages of this completer */
	private String dte = null;

	@Override
	protected void init()
	{
		dte = getConstantValue(DATA_DTE, dte);
		// An optional default_severity constant replaces the level used for records that have no
		// severity property.
		if (getData().existConstant(CONSTANT_DEFAULT_SEVERITY))
		{
			String tmp = getData().getConstantValue(CONSTANT_DEFAULT_SEVERITY);
			default_severity_local = stringToSeverity(tmp);
		}
	}

	private boolean runDte()
	{
		// A missing transformer is logged and gives false before any record is read.
		if (!getManager().getExporterController().existDataTransformer(dte))
		{
			logger.error("The referenced dte does not exist, id: " + dte);
			return false;
		}

		boolean iscomplete = true;
		for (ItemRecord rec : getManager().getDTEController().getRecords(dte))
		{
			// &= is used instead of stopping at the first false, so every record still adds its
			// message; an empty record list leaves the result true.
			iscomplete &= interpretRecord(rec);
		}
		return iscomplete;
	}

	private boolean interpretRecord(ItemRecord rec)
	{
		String[] messages = null;
		String severity = null;
		Map<String, String> group = rec.getFirstGroup(PROPERTY_GROUP_ID);
		messages = new String[group.size()]; // remember to -1 when using keynumber
		for (Map.Entry<String, String> entry : group.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			int keyNumber = 0;
			try
			{
				keyNumber = Integer.parseInt(key);
			}
			catch (NumberFormatException e)
			{
				// A non-numeric key ends this record with false, and no message is added for it.
				logger.error("Non-integer number used as a property key: {}", key);
				return false;
			}
			// Keys act as 1-based positions: key "1" fills messages[0], and key "3" fills
			// messages[2].
			messages[keyNumber - 1] = value;
		}

		severity = rec.getPropertyValue(PROPERTY_SEVERITY); // null means the default severity is used

		Severity sevobj = null;
		sevobj = severity != null ? stringToSeverity(severity) : default_severity_local;
		addMessage(sevobj, rec.getItemNumber(), messages, "Message not found, id: " + rec.getItemNumber());

		// WARN and ERROR both mark the record incomplete, and only INFO counts as complete. Any
		// other level is logged as unhandled and treated as incomplete.
		if (INCOMPLETEONSEVERITY.contains(sevobj))
		{
			return false;
		}
		else if (COMPLETEONSEVERITY.contains(sevobj))
		{
			return true;
		}

		logger.error("DEVERROR - Not updated to handle severity level '{}'", sevobj);
		return false;
	}

	@Override
	public boolean isComplete()
	{
		return runDte();
	}

	@Override
	public boolean isCompleteSupported()
	{
		return true;
	}

}
