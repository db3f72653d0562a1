/** Stand-in for the Google Play in-app billing helper's result: a response code and its message. */
package com.google.billing.v3;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + message + " (response " + response + ")"; }
}
