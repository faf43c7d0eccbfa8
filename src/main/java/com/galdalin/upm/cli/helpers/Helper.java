/*
 * Keeps the UpmClient given at construction in a protected field for subclasses to use.
 */
package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

/**
 * Base of the UPM client's helpers.
 */
public class Helper
{
	protected final UpmClient client;

	/**
	 * Constructor.
	 *
	 * @param client			Reference to associated calling client
	 */
	public Helper(final UpmClient client)
	{
		this.client = client;
	}
}
