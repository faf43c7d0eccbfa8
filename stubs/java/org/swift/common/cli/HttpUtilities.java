// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** HTTP request bodies. */
public class HttpUtilities {

    /** A multipart body with the data as the named file part, and the parameters, if any, as text parts. */
    public static HttpEntity getPostDataEntity(String name, byte[] data, ContentType contentType, String fileName,
            Map<String, String> parameters, CliClient client) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().addBinaryBody(name, data, contentType, fileName);
        if (parameters != null) parameters.forEach(builder::addTextBody);
        if (client.getVerbose()) client.getOut().println("multipart part " + name + ": " + fileName + ", " + data.length + " bytes");
        return builder.build();
    }
}
