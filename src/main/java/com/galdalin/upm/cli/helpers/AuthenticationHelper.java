/*
 * Binds the library's default authentication handling to a UpmClient, adding no behavior of its
 * own.
 */
package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

import org.swift.common.cli.helpers.DefaultAuthenticationHelper;

/**
 * Authentication state of the UPM client.
 */
public class AuthenticationHelper extends DefaultAuthenticationHelper
{
	public AuthenticationHelper(final UpmClient client)
	{
		super(client);
	}
}
