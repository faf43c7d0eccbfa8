// Stand-in: replaces the Bitbucket command-line client that the UPM client delegates to; it only reads the application's version.
package org.swift.bitbucket.cli;

import org.swift.common.cli.Base;
import org.swift.common.cli.DefaultRemoteClient;

public class BitbucketClient extends DefaultRemoteClient {
    public BitbucketClient(Base base) {
        super(base);
    }
}
