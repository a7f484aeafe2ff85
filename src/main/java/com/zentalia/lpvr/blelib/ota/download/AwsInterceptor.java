/*
 * An OkHttp interceptor that copies each outgoing request into an AWS SDK request and signs that
 * copy with AWS4Signer for the configured service and region. It then puts every header of the
 * signed copy onto the OkHttp request before passing it down the chain. The body is read fully
 * into memory so the signer can hash it, while the original body object is still the one sent.
 * Credentials are taken from the provider on every call.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each request with AWS Signature Version 4 for (service, region), using the AWS SDK's
 * AWS4Signer, and sends it on with the signature headers.
 */
public class AwsInterceptor implements Interceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final String region;

    public AwsInterceptor(AWSCredentialsProvider credentialsProvider, String serviceName, String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        this.region = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();

        DefaultRequest<Void> awsRequest = new DefaultRequest<>(serviceName);
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        awsRequest.setResourcePath(url.encodedPath());
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            // A query name without a value, such as ?flag, is added with an empty string value.
            awsRequest.addParameter(url.queryParameterName(i), value == null ? "" : value);
        }
        for (String name : request.headers().names()) {
            awsRequest.addHeader(name, request.header(name));
        }
        // An empty array stands for a request without a body, such as a GET, so the signer still
        // gets a content stream.
        byte[] body = new byte[0];
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readByteArray();
        }
        awsRequest.setContent(new ByteArrayInputStream(body));

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
        signer.sign(awsRequest, credentialsProvider.getCredentials());

        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            // header() replaces any existing value of the same name, so signed headers overwrite
            // the originals instead of being added twice.
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
