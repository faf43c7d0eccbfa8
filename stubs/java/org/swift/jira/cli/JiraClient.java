// Stand-in: replaces the Jira command-line client that the UPM client delegates to; it only reads the application's version.
package org.swift.jira.cli;

import org.swift.common.cli.Base;
import org.swift.common.cli.DefaultRemoteClient;

public class JiraClient extends DefaultRemoteClient {
    public JiraClient(Base base) {
        super(base);
    }
}
