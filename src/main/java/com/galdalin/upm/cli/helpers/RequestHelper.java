/*
 * Copies the upm-token header of each processed response onto the UpmClient, so the newest token
 * replaces any earlier one. A response without the header leaves the stored token as it was.
 */
package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.swift.common.cli.helpers.DefaultRequestHelper;

/**
 * Request helper for UPM: keeps the token that UPM hands out with its responses, which installs must send back.
 */
public class RequestHelper extends DefaultRequestHelper
{
	static final String UPM_TOKEN_HEADER = "upm-token";

	protected final UpmClient upmClient;

	public RequestHelper(final UpmClient client)
	{
		super(client);
		this.upmClient = client;
	}

	@Override
	protected void processResponse(final HttpResponse response)
	{
		Header header = response.getFirstHeader(UPM_TOKEN_HEADER);
		if (header != null)
		{
			upmClient.setUpmToken(header.getValue());
		}
	}
}
