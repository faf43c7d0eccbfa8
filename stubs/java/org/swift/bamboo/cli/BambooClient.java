// Stand-in: replaces the Bamboo command-line client that the UPM client delegates to; it only reads the application's version.
package org.swift.bamboo.cli;

import org.swift.common.cli.Base;
import org.swift.common.cli.DefaultRemoteClient;

public class BambooClient extends DefaultRemoteClient {
    public BambooClient(Base base) {
        super(base);
    }
}
