/*
 * Sends a batch of event strings, taken from WorkManager input data, to an analytics endpoint as
 * one form-encoded POST and turns the reply into a WorkManager result. doWork joins the events
 * into a bracketed list, queues a Volley request on a new queue, then blocks on a RequestFuture
 * for up to 30 seconds and stops the queue on every exit.
 */
package mobi.galrador.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AnalyticsWorker extends Worker {
    private Context context;
    public AnalyticsWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String[] events = getInputData().getStringArray("events");
        // For events {"a","b"} this gives "[a,b]"; elements are joined unchanged, so each must
        // already be JSON text for the result to be a JSON array.
        String datas = "[" + TextUtils.join(",", events) + "]";
        Log.d("events", datas);
            // The future is passed as both the success and the error listener, so either outcome
            // completes it.
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new StringRequest(Request.Method.POST,
                    "https://analytics.example/eventv5",
                    future,
                    future){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("datas", datas);
                    params.put("dastas", "datas");
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            RequestQueue queue = Volley.newRequestQueue(context);
            queue.add(request);
            try {
                // Blocking here is allowed because Worker.doWork runs off the main thread.
                String response = future.get(30, TimeUnit.SECONDS);
                Log.d("events", response);
                // The body must be the quoted JSON string, including its quote characters.
                if (response.equals("\"ok\"")) {
                    Log.d("events", "success");
                    return Result.success();
                } else if (response.equals("\"err\"")) {
                    Log.d("events", "err");
                    return Result.failure();
                } else {
                    Log.d("events", "retry");
                    // Any other body counts as transient, so WorkManager reschedules the work.
                    return Result.retry();
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Volley network and HTTP errors arrive wrapped in ExecutionException and are
                // retried like timeouts.
                return Result.retry();
            } finally {
                queue.stop();
            }
    }
}
