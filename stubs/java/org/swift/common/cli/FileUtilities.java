// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.CliClient.ClientException;

/** File reading for the clients. */
public class FileUtilities {

    /** The files in a directory, and with recursive those in its subdirectories. */
    public static List<File> getFileList(File directory, boolean recursive) {
        return new ArrayList<>(FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, recursive ? TrueFileFilter.INSTANCE : null));
    }

    public static byte[] getFileAsBytes(File file) throws ClientException {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException exception) {
            throw new ClientException("Unable to read file " + file.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    /** The text of a file in the encoding, UTF-8 when none is given. */
    public static String getFileAsString(File file, String encoding) throws ClientException {
        try {
            return FileUtils.readFileToString(file, StringUtils.defaultIfBlank(encoding, "UTF-8"));
        } catch (IOException exception) {
            throw new ClientException("Unable to read file " + file.getAbsolutePath() + ": " + exception.getMessage());
        }
    }
}
