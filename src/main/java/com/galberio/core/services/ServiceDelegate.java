/*
 * Contract for GET and POST calls against a service: get and post block and return a
 * ServiceResponse, while getAsync and postAsync return at once and hand the response to an
 * OnServiceListener.
 */
package com.galberio.core.services;

import java.util.Map;

/**
 * Separate services might be delegated to a ServiceDelegate
 *
 */
public interface ServiceDelegate {

    public interface OnServiceListener {
        public void onResponse(ServiceResponse response);
    }

    public void postAsync(String uri, Map<String, String> parametersMap, OnServiceListener listener);

    public ServiceResponse post(String uri, Map<String, String> parametersMap);

    public ServiceResponse get(String uri, Map<String, String> parametersMap);

    public void getAsync(String uri, Map<String, String> parametersMap, OnServiceListener listener);
}
