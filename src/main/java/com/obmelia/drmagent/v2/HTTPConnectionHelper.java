/*
 * Lets the application hook into the agent's HTTP traffic: it can set up the client and each
 * request, see each response and swap the URL being asked for. The agent keeps the helper from its
 * configuration in AgentUtils.
 */
package com.obmelia.drmagent.v2;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

import java.net.URL;

/**
 * Hooks an application may give the agent to take part in its HTTP requests.
 */
public interface HTTPConnectionHelper {

    /**
     * Tells rewriteURL whether a playlist or a segment is being fetched.
     */
    enum RequestType {
        MEDIA_DESCRIPTOR,
        MEDIA_SEGMENT
    }

    void setupClient(HttpClient client, URL url);

    void setupRequest(HttpRequestBase request, URL url);

    void processResponse(HttpResponse response, URL url);

    /**
     * @return the URL to request instead of the given one
     */
    URL rewriteURL(RequestType type, URL url);
}
