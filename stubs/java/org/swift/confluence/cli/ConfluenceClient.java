// Stand-in: replaces the Confluence command-line client that the UPM client delegates to; it only reads the application's version.
package org.swift.confluence.cli;

import org.swift.common.cli.Base;
import org.swift.common.cli.DefaultRemoteClient;

public class ConfluenceClient extends DefaultRemoteClient {
    public ConfluenceClient(Base base) {
        super(base);
    }
}
