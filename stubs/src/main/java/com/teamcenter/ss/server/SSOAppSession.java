package com.teamcenter.ss.server;

import com.teamcenter.ss.SSOAppToken;
import com.teamcenter.ss.SSOException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside TCSS single sign-on client, not that library: a user's single sign-on session as
 * seen by one application, which asks the service for tokens on that session.
 * <p>
 * The service is asked by an HTTP POST of the form fields {@code appID}, {@code sessionHandle} and
 * {@code targetAppID} to the service URL. It answers 200 with the session key of the new token as the body
 * when it accepts the session handle; any other answer refuses it.
 */
public final class SSOAppSession
{
    private final String appId;

    private final String sessionHandle;

    private final String serviceUrl;

    public SSOAppSession(String appId, String sessionHandle, String serviceUrl)
    {
        this.appId = appId;
        this.sessionHandle = sessionHandle;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Asks the service for a token of this session for the application {@code targetAppId}. The service
     * validates the session handle on the way, so a handle it does not know is refused.
     *
     * @throws SSOException if the service refuses the request or cannot be reached
     */
    public SSOAppToken generateSSOAppToken(String targetAppId) throws SSOException
    {
        String form = field("appID", appId) + "&" + field("sessionHandle", sessionHandle) + "&"
                + field("targetAppID", targetAppId);
        HttpResponse<String> response;
        try
        {
            HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                    .build();
            response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }
        catch (IOException | IllegalArgumentException ex)
        {
            throw new SSOException("Single sign-on service at " + serviceUrl + " cannot be reached", ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new SSOException("Interrupted while waiting for the single sign-on service", ex);
        }

        String sessionKey = response.body().trim();
        if (response.statusCode() != 200 || sessionKey.isEmpty())
        {
            throw new SSOException("Single sign-on service refused a token for application " + targetAppId
                    + " (HTTP status " + response.statusCode() + ")");
        }
        return new SSOAppToken(sessionKey);
    }

    private static String field(String name, String value)
    {
        return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
