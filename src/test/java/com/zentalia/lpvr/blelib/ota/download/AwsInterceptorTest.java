/*
 * Checks AwsInterceptor's request signing against the get-vanilla vector of the AWS Signature
 * Version 4 test suite. A Robolectric shadow fixes AbstractAWSSigner's signature date.
 * instrumentedPackages makes Robolectric load com.amazonaws.auth through its instrumenting class
 * loader, so the shadow applies to that non-Android class. A second interceptor ends the chain
 * with an empty 200 response and captures the signed request, so nothing goes over the network.
 */
package com.zentalia.lpvr.blelib.ota.download;

import static org.junit.Assert.assertEquals;

import com.amazonaws.auth.*;
import com.amazonaws.internal.StaticCredentialsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import java.util.Date;

import okhttp3.*;

/** SigV4: the AWS Signature Version 4 test suite's get-vanilla vector, the signer's clock set to its date. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AwsInterceptorTest.VectorClock.class, instrumentedPackages = "com.amazonaws.auth")
public class AwsInterceptorTest {
    @Implements(value = AbstractAWSSigner.class, isInAndroidSdk = false)
    public static class VectorClock {
        /**
         * Ignores the offset, so every signature in this test uses the vector's instant.
         */
        @Implementation
        protected Date getSignatureDate(int offset) {
            return new Date(1440938160000L); // 20150830T123600Z
        }
    }

    @Test
    public void signsGetVanilla() throws Exception {
        Request[] sent = new Request[1];
        // Application interceptors run in the order they were added, so the capturing one sees the
        // request after AwsInterceptor has signed it.
        new OkHttpClient.Builder()
                .addInterceptor(new AwsInterceptor(new StaticCredentialsProvider(new BasicAWSCredentials(
                        "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY")), "service", "us-east-1"))
                .addInterceptor(chain -> new Response.Builder().request(sent[0] = chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(200).message("OK").body(ResponseBody.create(null, "")).build())
                .build().newCall(new Request.Builder().url("https://example.amazonaws.com/").build()).execute();
        // X-Amz-Date comes from the fixed signature date.
        assertEquals("20150830T123600Z", sent[0].header("X-Amz-Date"));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
                + "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31", sent[0].header("Authorization"));
    }
}
