// Stand-in for Firebase Functions' HttpsCallableResult: the data a callable function of the
// stand-in server answered.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
