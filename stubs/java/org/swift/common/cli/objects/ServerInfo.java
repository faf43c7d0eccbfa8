// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.objects;

/** What a server application says of itself. */
public class ServerInfo {
    protected final String version;

    public ServerInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
