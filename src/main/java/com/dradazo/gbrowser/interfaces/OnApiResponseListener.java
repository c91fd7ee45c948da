package com.dradazo.gbrowser.interfaces;

import org.json.JSONObject;

/**
 * One callback serves both answer and failure, so implementations check for null first.
 */
public interface OnApiResponseListener {
    /**
     * Called with the service's answer, or with null when no host could give one.
     */
    void onResponse(JSONObject response);
}
