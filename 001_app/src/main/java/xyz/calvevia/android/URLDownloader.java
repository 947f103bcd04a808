/*
 * A one-shot HTTP helper: get or post opens a connection, adding a User-Agent header when one was
 * given, then readResponse reads the whole body into memory on a 200 response. The status code,
 * body and content type are kept in fields that the getters expose until the next request
 * overwrites them. Failures return false after printing the stack trace rather than throwing. The
 * connection is disconnected once the response has been read.
 */
package xyz.calvevia.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLDownloader
{
    public URLDownloader(final String agent)
    {
        userAgent = agent;
    }

    /**
     * Returns false when the URL cannot be opened, the status is not 200, or reading fails.
     */
    public boolean get(final String url)
    {
        HttpURLConnection connection = openConnection(url);
        if (connection == null)
        {
            return false;
        }

        return readResponse(connection);
    }

    public boolean post(final String url, final byte[] data)
    {
        HttpURLConnection connection = openConnection(url);
        if (connection == null)
        {
            return false;
        }

        try {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a known Content-Length.
            connection.setChunkedStreamingMode(0);

            // The output stream is closed before the response is read, which ends the request
            // body.
            try (OutputStream out = new BufferedOutputStream(connection.getOutputStream())) {
                out.write(data);
            }

            return readResponse(connection);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public final HttpURLConnection openConnection(final String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
            if (connection == null)
            {
                // This is caught just below, so callers see only a null return.
                throw new RuntimeException(String.format("openConnection(%s) returned null", url));
            }

            if (userAgent != null)
            {
                connection.addRequestProperty("User-Agent", userAgent);
            }

            return connection;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public final boolean readResponse(HttpURLConnection connection)
    {
        try {
            // statusCode is stored even for non-200 replies. On a 404, for example, getStatusCode
            // returns 404 while getData and getContentType still hold the previous successful
            // result or null.
            statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = new BufferedInputStream(connection.getInputStream())) {
                // The copy reads in 128 KiB chunks and stops when read returns -1 at the end of
                // the stream.
                byte[] buffer = new byte[128*1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
            }

            data = baos.toByteArray();
            contentType = connection.getContentType();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            // The connection is disconnected on every path, including the early non-200 return.
            connection.disconnect();
        }
    }

    public final String userAgent;

    /**
     * The status stays -1 until a response code is read, and is left unchanged when opening the
     * connection fails.
     */
    public int statusCode = -1;
    public byte[] data = null;
    public String contentType = null;
}
