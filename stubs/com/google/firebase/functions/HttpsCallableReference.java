// Stand-in for Firebase Functions' HttpsCallableReference: calls a function of the stand-in
// server. Its one function, "verifyProducts", verifies purchases; as a stand-in for a licence
// server it refuses every purchase, answering {"status": 152}. Other names are not found. The
// task completes on the main thread, so continuations without an executor run there, as with
// Firebase.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {
    private static final int STATUS_INVALID = 152;

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * The data is ignored in this stub, whereas Firebase sends it to the function as the
     * function's argument.
     */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (name.equals("verifyProducts")) {
                Map<String, Object> answer = new HashMap<>();
                answer.put("status", STATUS_INVALID);
                source.setResult(new HttpsCallableResult(answer));
            } else {
                // This stub fails the task with a plain Exception, whereas Firebase fails it with
                // a FirebaseFunctionsException whose code is NOT_FOUND.
                source.setException(new Exception("NOT_FOUND: no function " + name));
            }
        });
        return source.getTask();
    }
}
