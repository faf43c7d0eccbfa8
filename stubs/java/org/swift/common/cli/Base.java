// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** State shared by a client and the clients that it makes: the output stream and the replacement variables. */
public class Base {
    final PrintStream out = System.out;
    final Map<String, String> replaceMap = new HashMap<>();
    /** Files already written once in this run, when the run clears a file before the first append; else null. */
    Set<String> clearedFiles;
}
