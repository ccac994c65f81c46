/*
 * Builds a multipart/form-data request body entirely in a byte buffer. Each addPart call writes a
 * boundary line, the part's headers, its content and a CRLF, so parts appear in call order.
 * closeStream appends the closing boundary and must be the last write, because anything written
 * after it would follow the end marker. The entity overrides all serve those same buffered bytes,
 * so length, content and writeTo reflect exactly what has been written so far.
 */
package com.meldelix.core.dapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body built in memory: text parts and file parts, closed by closeStream().
 */
public class SimpleMultipartEntity extends AbstractHttpEntity {
    /**
     * A random UUID makes it unlikely that the boundary text appears inside part data; the
     * constructor also announces it in the Content-Type header.
     */
    private final String mBoundary = UUID.randomUUID().toString();
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public SimpleMultipartEntity() {
        setContentType("multipart/form-data; boundary=" + mBoundary);
    }

    /**
     * For example, addPart("a", "b") writes "--<boundary>\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\nb\r\n"; the value is encoded as UTF-8.
     */
    public void addPart(String name, String value) throws IOException {
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        mOut.write(value.getBytes("UTF-8"));
        mOut.write("\r\n".getBytes("UTF-8"));
    }

    /** Copies the stream at once. */
    public void addPart(String name, String fileName, InputStream in) throws IOException {
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1; the stream is left open for its caller to
        // close.
        for (int n; (n = in.read(buffer)) != -1; ) {
            mOut.write(buffer, 0, n);
        }
        mOut.write("\r\n".getBytes("UTF-8"));
    }

    public void closeStream() throws IOException {
        mOut.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
    }

    private void writeHeader(String header) throws IOException {
        mOut.write(("--" + mBoundary + "\r\n" + header).getBytes("UTF-8"));
    }

    @Override
    public boolean isRepeatable() {
        // The body lives in memory and getContent builds a fresh stream on each call, so it can be
        // sent more than once.
        return true;
    }

    @Override
    public long getContentLength() {
        // Counts only the bytes written so far, so it matches the sent body only once closeStream
        // has run.
        return mOut.size();
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(mOut.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        mOut.writeTo(out);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
