/*
 * Captures everything the application writes, through either the output stream or the writer, into
 * an in-memory buffer instead of the real response. The auditing filter reads the bytes with
 * getContent and then calls copyBodyToResponse to send them on.
 */
package com.miretec.oauth.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存响应体以便审计，审计后再写回原响应
 */
public class AuditingResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    private final ServletOutputStream outputStream = new ServletOutputStream() {
        @Override
        public boolean isReady() {
            // Always ready because writes go to memory and never block.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }

        @Override
        public void write(int b) {
            content.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            content.write(b, off, len);
        }
    };

    private PrintWriter writer;

    public AuditingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // Created lazily with the response's charset at the first call, so the encoding must be
        // set before the application asks for the writer.
        if (null == writer) {
            writer = new PrintWriter(new OutputStreamWriter(content, getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        // Only pushes writer text into the buffer; the real response is not flushed here, so the
        // application cannot commit it early.
        if (null != writer) {
            writer.flush();
        }
    }

    public byte[] getContent() {
        flushBuffer();
        return content.toByteArray();
    }

    /**
     * 将缓存的响应体写回原响应
     */
    public void copyBodyToResponse() throws IOException {
        byte[] bytes = getContent();
        // Skipped when nothing was written or the real response is already committed, as after a
        // sendError or sendRedirect that went straight to it.
        if (bytes.length > 0 && !getResponse().isCommitted()) {
            getResponse().setContentLength(bytes.length);
            getResponse().getOutputStream().write(bytes);
        }
        // Runs even when nothing was copied, which commits the real response.
        getResponse().flushBuffer();
    }
}
