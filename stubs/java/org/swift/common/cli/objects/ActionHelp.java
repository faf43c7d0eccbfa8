// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.objects;

import org.apache.commons.lang3.StringUtils;

/** Help for one action: name, description, required and optional parameters, output formats, replacement variables. */
public class ActionHelp {
    protected final String[] parts;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "", "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
        this(name, description, required, optional, outputFormats, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats,
            String replacementVariables) {
        parts = new String[] {name, description, required, optional, outputFormats, replacementVariables};
    }

    @Override
    public String toString() {
        String[] labels = {"", " - ", "\n\tRequired parameters: ", "\n\tOptional parameters: ",
            "\n\tOutput formats: ", "\n\tReplacement variables: "};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (StringUtils.isNotBlank(parts[i])) builder.append(labels[i]).append(parts[i]);
        }
        return builder.toString();
    }
}
