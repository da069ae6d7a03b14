/*
 * Sends requests through one Apache HttpClient, which the constructor builds from the
 * Configuration (optional proxy, connect timeout) and which every call reuses. request turns the
 * method-neutral HttpRequest into the matching Apache request and, only for POST and PUT, attaches
 * a body built by getAsEntity. It then copies all headers, executes the request and wraps the
 * result in HttpResponseImpl. Any IOException, including one from building the body, becomes a
 * CatchChatException, as does any status outside the accepted range.
 */
package briretor.chat.api.http;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.conf.Configuration;
import briretor.chat.api.http.entity.HttpParameterFormEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDeleteHC4;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpPutHC4;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntityHC4;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpClientImpl implements HttpClient, HttpResponseCode {
    private final Configuration conf;
    /**
     * Built once per instance and shared by every request call, so connection settings come only
     * from the Configuration passed at construction.
     */
    private final org.apache.http.client.HttpClient client;

    public HttpClientImpl(Configuration conf) {
        super();
        this.conf = conf;
        // createHttpClient is overridable and runs here in the constructor, so an override
        // executes before any subclass field initializers have run.
        this.client = createHttpClient(conf);
    }

    @Override
    public HttpResponse request(final HttpRequest req) throws CatchChatException {
        try {
            final HttpUriRequest request;
            // GET and DELETE carry their parameters in the URL, because HttpRequest.getUrl appends
            // them, so only POST and PUT get an entity.
            switch (req.getMethod()) {
                case DELETE: {
                    request = new HttpDeleteHC4(req.getUrl());
                    break;
                }
                case GET: {
                    request = new HttpGetHC4(req.getUrl());
                    break;
                }
                case POST: {
                    final HttpPostHC4 post = new HttpPostHC4(req.getUrl());
                    post.setEntity(getAsEntity(req.getHttpParameters()));
                    request = post;
                    break;
                }
                case PUT: {
                    final HttpPutHC4 put = new HttpPutHC4(req.getUrl());
                    put.setEntity(getAsEntity(req.getHttpParameters()));
                    request = put;
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
            // getHeaders returns a copy, so this loop never touches the request's own map;
            // addHeader appends rather than replaces.
            for (final Map.Entry<String, String> entry : req.getHeaders().entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
            // The response is wrapped before the status check so that a failing CatchChatException
            // can carry it together with the request.
            final HttpResponse resp = new HttpResponseImpl(client.execute(request));
            // Example: a status of 201 is returned to the caller, while 204, 301 or 404 throws
            // with the response attached.
            final int statusCode = resp.getStatusCode();
            // Only 200..202 count as success
            if (statusCode > ACCEPTED || statusCode < OK) throw new CatchChatException(req, resp);
            return resp;
        } catch (final IOException e) {
            throw new CatchChatException(e);
        }
    }

    protected org.apache.http.client.HttpClient createHttpClient(final Configuration conf) {
        final HttpClientBuilder clientBuilder = HttpClients.custom();
        // A null proxy keeps the builder's default routing; only the connect timeout is set on the
        // request config, so other timeouts stay at library defaults.
        final HttpHost proxyHost = conf.getProxyHttpHost();
        if (proxyHost != null) {
            clientBuilder.setProxy(proxyHost);
        }
        final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        requestConfigBuilder.setConnectTimeout(conf.getHttpConnectTimeout());
        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
        return clientBuilder.build();
    }

    /**
     * Picks one of four body shapes: null parameters give no entity, parameters with no file give
     * a form entity, a single unnamed file becomes the raw body, and anything else becomes
     * multipart.
     */
    private static HttpEntity getAsEntity(final HttpParameter[] params) throws UnsupportedEncodingException {
        final HttpEntity entity;
        if (params == null) {
            entity = null;
        } else if (!HttpParameter.containsFile(params)) {
            entity = new HttpParameterFormEntity(params);
        } else if (params.length == 1 && params[0].isFile() && params[0].getName() == null) {
            // A single unnamed file is sent as the raw request body
            final HttpParameter param = params[0];
            // No length is given for the stream, so the body is sent without a declared length;
            // the parameter's content type becomes the body's Content-Type.
            final InputStreamEntityHC4 streamEntity = new InputStreamEntityHC4(param.getFileBody());
            entity = streamEntity;
            streamEntity.setContentType(param.getContentType());
        } else {
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            for (final HttpParameter param : params) {
                // A file part uses the java.io.File when one is present, otherwise the stream,
                // with the parameter's file name as the part's filename.
                if (param.isFile()) {
                    final ContentType contentType = ContentType.create(param.getContentType());
                    final ContentBody body;
                    if (param.getFile() != null) {
                        body = new FileBody(param.getFile(), ContentType.create(param.getContentType()));
                    } else {
                        body = new InputStreamBody(param.getFileBody(), contentType, param.getFileName());
                    }
                    builder.addPart(param.getName(), body);
                } else {
                    // Plain values are sent as UTF-8 text/plain parts so that non-ASCII text
                    // survives.
                    final ContentType contentType = ContentType.TEXT_PLAIN.withCharset(Consts.UTF_8);
                    final ContentBody body = new StringBody(param.getValue(), contentType);
                    builder.addPart(param.getName(), body);
                }
            }
            entity = builder.build();
        }
        return entity;
    }
}
