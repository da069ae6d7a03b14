package briretor.chat.api.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * One request parameter: a name with either a text value, a File, or a stream with its file name and
 * content type.
 */
public final class HttpParameter {

    private final String name;
    private final String value;
    private final File file;
    private final String fileName;
    private final InputStream fileBody;
    private final String contentType;

    public HttpParameter(final String name, final String value) {
        this.name = name;
        this.value = value;
        this.file = null;
        this.fileName = null;
        this.fileBody = null;
        this.contentType = null;
    }

    /**
     * The content type is guessed from the file's name, e.g. "a.jpg" gives "image/jpeg"; an unknown
     * extension gives "application/octet-stream".
     */
    public HttpParameter(final String name, final File file) {
        final String guessed = URLConnection.guessContentTypeFromName(file.getName());
        this.name = name;
        this.value = null;
        this.file = file;
        this.fileName = file.getName();
        this.fileBody = null;
        this.contentType = guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * A stream parameter. With a null name and it alone in a request, the stream is sent as the raw
     * body with this content type.
     */
    public HttpParameter(final String name, final String fileName, final InputStream fileBody,
                         final String contentType) {
        this.name = name;
        this.value = null;
        this.file = null;
        this.fileName = fileName;
        this.fileBody = fileBody;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getFileBody() {
        return fileBody;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * True for a File or a stream parameter.
     */
    public boolean isFile() {
        return file != null || fileBody != null;
    }

    public static boolean containsFile(final HttpParameter[] params) {
        for (final HttpParameter param : params) {
            if (param.isFile()) return true;
        }
        return false;
    }

    /**
     * Gives "a=b&c=d" with names and values URL-encoded as UTF-8. A null value is sent empty ("a="),
     * and a null or empty array gives "".
     */
    public static String encodeParameters(final HttpParameter[] params) {
        if (params == null) return "";
        final StringBuilder builder = new StringBuilder();
        for (final HttpParameter param : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(encode(param.name));
            builder.append('=');
            builder.append(encode(param.value));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "HttpParameter{name=" + name + ", value=" + value + ", file=" + file + ", fileName="
                + fileName + ", fileBody=" + fileBody + ", contentType=" + contentType + "}";
    }

    private static String encode(final String string) {
        if (string == null) return "";
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
