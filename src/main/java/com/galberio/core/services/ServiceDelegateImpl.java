/*
 * Runs HTTP GET and POST requests against one base URL and wraps each outcome in a
 * ServiceResponse. get and post turn the parameter map into a query string or a form body and pass
 * the request to doRequest. doRequest returns OK with the body only for status 200; any other
 * outcome gives SEVERE with a null body. getAsync and postAsync run the blocking calls on a single
 * HandlerThread, so async requests run one at a time in the order they were posted. dispose stops
 * that thread.
 */
package com.galberio.core.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galberio.core.api.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServiceDelegateImpl implements ServiceDelegate, Disposable {

    private final static String TAG = ServiceDelegateImpl.class.getSimpleName();

    /**
     * Each uri is appended to this by plain concatenation with no separator added, so the slash
     * between them must come from one side.
     */
    private final String serviceURL;
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    public ServiceDelegateImpl(String serviceURL) {
        this.serviceURL = serviceURL;
        workerThread = new HandlerThread(getClass().getSimpleName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void getAsync(final String uri, final Map<String, String> parametersMap, final OnServiceListener listener) {
        // The request and the listener call both run on the worker thread, not on the caller's
        // thread.
        workerHandler.post(new Runnable() {
            public void run() {
                ServiceResponse serviceResponse = get(uri, parametersMap);
                listener.onResponse(serviceResponse);
            }
        });
    }

    @Override
	public ServiceResponse get(String uri, Map<String, String> parametersMap) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Parameter order in the query string follows the map's key iteration order.
        Set<String> pMap = parametersMap.keySet();

        for (String param : pMap) {
            String value = parametersMap.get(param);
            parameters.add(new BasicNameValuePair(param, value));
        }

        // Values are percent-encoded as UTF-8 and joined with '&'; for example, {q: "a b"} becomes
        // "q=a+b".
        String paramsString = URLEncodedUtils.format(parameters, "utf-8");

        // A '?' separates the parameters from the path when there are any.
        String req = serviceURL + uri + (paramsString.length() > 0 ? "?" + paramsString : "");
        HttpGet request = new HttpGet(req);

        return doRequest(request);
    }

    protected ServiceResponse doRequest(HttpUriRequest request) {
        // A new client is created for every request, so calls share no connections or cookies.
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            HttpResponse response = client.execute(request);
            // Only status 200 counts as success. Any other status, 204 included, falls through to
            // the SEVERE result below and its body is not read.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseStr = EntityUtils.toString(response.getEntity());
                return createResponse(responseStr, ServiceResponse.OK);
            }
        } catch (Exception e) {
            // Network and parsing exceptions never reach the caller; they become a SEVERE response
            // with a null body.
            Log.e(TAG, "Error while making request", e);
            return createResponse(null, ServiceResponse.SEVERE);
        }

        return createResponse(null, ServiceResponse.SEVERE);
    }

    @Override
	public ServiceResponse post(String uri, Map<String, String> parametersMap) {
        // Unlike get, the parameters go into a form-encoded body rather than the URL, and no
        // charset is passed.
        HttpPost request = new HttpPost(serviceURL + uri);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        Set<String> pMap = parametersMap.keySet();
        for (String param : pMap) {
            String value = parametersMap.get(param);
            parameters.add(new BasicNameValuePair(param, value));
        }

        try {
            request.setEntity(new UrlEncodedFormEntity(parameters));
        } catch (Exception e) {
            // If encoding fails, the request is still sent, without a body.
            Log.e(TAG, "Error while encoding entity parameters", e);
        }

        return doRequest(request);
    }

    @Override
	public void postAsync(final String uri, final Map<String, String> parametersMap, final OnServiceListener listener) {
        workerHandler.post(new Runnable() {
            public void run() {
                ServiceResponse serviceResponse = post(uri, parametersMap);
                listener.onResponse(serviceResponse);
            }
        });
    }

    @Override
	public void dispose() {
        // Quitting the looper discards tasks that have not run yet, and their listeners are never
        // called. Tasks posted later do not run either.
        workerThread.quit();
    }

    /**
     * Builds the result value; response is null for every non-OK outcome.
     */
    private ServiceResponse createResponse(String response, String errLevel) {
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.setResponse(response);
        serviceResponse.setErrorLevel(errLevel);
        return serviceResponse;
    }
}
