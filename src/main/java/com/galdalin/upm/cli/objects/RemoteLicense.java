/*
 * Turns an app's license JSON from the plugin manager into status answers and output: a message,
 * four labeled values, and four CSV cells. The cells stay empty when no license text is present.
 * Availability is judged on every call by a non-blank rawLicense, whether or not the constructor
 * kept the text.
 */
package com.galdalin.upm.cli.objects;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DateFormatHelper;

/**
 * An app's license, from the plugin manager's license JSON.
 */
public class RemoteLicense
{
	static final String[] LABELS = {"License Valid", "License Evaluation", "License Maximum Users", "License Expiry Date"};

	protected final JSONObject json;
	protected final String licenseKey;

	/**
	 * Constructor.
	 *
	 * @param json			License JSON
	 * @param includeRawLicense	Whether to keep the license text itself, for comparing with a new one
	 */
	public RemoteLicense(final JSONObject json, final boolean includeRawLicense)
	{
		this.json = json;
		// Trimming drops surrounding whitespace such as a final line break; without
		// includeRawLicense the field stays null.
		this.licenseKey = includeRawLicense ? StringUtils.trim(JsonUtils.getStringOrNull(json, "rawLicense")) : null;
	}

	/** The license text, trimmed, or null. */
	public String getLicenseKey()
	{
		return licenseKey;
	}

	public boolean isLicenseAvailable()
	{
		return StringUtils.isNotBlank(JsonUtils.getStringOrNull(json, "rawLicense"));
	}

	public boolean isValid()
	{
		return "true".equals(JsonUtils.getString(json, "valid"));
	}

	public boolean isEvaluation()
	{
		return "true".equals(JsonUtils.getString(json, "evaluation"));
	}

	public Integer getMaximumNumberOfUsers()
	{
		Object value = JsonUtils.getObject(json, "maximumNumberOfUsers");
		// A value that is not a number, or a null from the lookup, gives null, and a fractional
		// value is cut to its whole part.
		return value instanceof Number ? ((Number) value).intValue() : null;
	}

	public Long getExpiryDate()
	{
		Object value = JsonUtils.getObject(json, "expiryDate");
		return value instanceof Number ? ((Number) value).longValue() : null;
	}

	protected String[] getValues(final DateFormatHelper dateFormatHelper)
	{
		if (!isLicenseAvailable())
		{
			// Four empty cells keep the CSV row as wide as the header when there is no license; a
			// missing user limit likewise becomes an empty cell.
			return new String[] {"", "", "", ""};
		}
		return new String[] {String.valueOf(isValid()), String.valueOf(isEvaluation()),
				Objects.toString(getMaximumNumberOfUsers(), ""), dateFormatHelper.formatDate(getExpiryDate())};
	}

	public static void appendCsvHeader(final StringBuilder builder)
	{
		RemoteAddon.appendCsvRow(builder, LABELS);
	}

	public void appendCsv(final StringBuilder builder, final DateFormatHelper dateFormatHelper)
	{
		RemoteAddon.appendCsvRow(builder, getValues(dateFormatHelper));
	}

	/** Empty license cells, each after a comma. */
	public static void appendCsvEmpty(final StringBuilder builder)
	{
		CliUtils.appendEmptyFields(builder, LABELS.length);
	}

	public void appendFormattedOutput(final StringBuilder builder, final DateFormatHelper dateFormatHelper)
	{
		builder.append("License: ").append(getLicenseMessage(dateFormatHelper)).append('\n');
		String[] values = getValues(dateFormatHelper);
		// Because availability is tested in the loop condition, only the "License:" line is
		// written when there is no license.
		for (int i = 0; i < LABELS.length && isLicenseAvailable(); i++)
		{
			builder.append(LABELS[i]).append(": ").append(values[i]).append('\n');
		}
	}

	/** Readable status of the license. */
	public String getLicenseMessage(final DateFormatHelper dateFormatHelper)
	{
		if (!isLicenseAvailable())
		{
			return "No license.";
		}
		Long expiryDate = getExpiryDate();
		String date = dateFormatHelper.formatDate(expiryDate);
		if (isValid())
		{
			// A valid evaluation license with an expiry gives "License is valid (evaluation) until
			// <date>."; without an expiry the until part is left out.
			return "License is valid" + (isEvaluation() ? " (evaluation)" : "") + (expiryDate == null ? "" : " until " + date) + ".";
		}
		// The expiry is mentioned only when it lies in the past, so an invalid license with a
		// future expiry or no expiry gives just "License is not valid."
		return "License is not valid" + (expiryDate != null && expiryDate < System.currentTimeMillis() ? ". It expired on " + date : "") + ".";
	}
}
