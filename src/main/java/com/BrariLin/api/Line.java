/*
 * Measures how quickly each of three server base addresses answers, and shows the region reported
 * by an IP lookup. onCreate starts four background threads at once. One fetches the region through
 * Module.http. Each of the other three times a request to its base address plus main/Check.php
 * through calculateResponseTime. Every thread hands its result back with runOnUiThread, where
 * loadLine hides the matching spinner and colours the status red on failure, yellow at 1000 ms or
 * more, and green below that.
 */
package com.BrariLin.api;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Line extends AppCompatActivity {


    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line);


        // Application context, kept for the colour lookups done inside the UI-thread callbacks.
        context = getApplicationContext();


        GifImageView loadImage1 = findViewById(R.id.load1);
        GifImageView loadImage2 = findViewById(R.id.load2);
        GifImageView loadImage3 = findViewById(R.id.load3);
        loadImage1.setImageResource(R.drawable.loading);
        loadImage2.setImageResource(R.drawable.loading);
        loadImage3.setImageResource(R.drawable.loading);


        // My.domainList must hold at least three entries, and the four requests run in parallel,
        // so their results may arrive in any order.
        loadAddress();
        loadLine(My.domainList[0], findViewById(R.id.line1), findViewById(R.id.state1), loadImage1);
        loadLine(My.domainList[1], findViewById(R.id.line2), findViewById(R.id.state2), loadImage2);
        loadLine(My.domainList[2], findViewById(R.id.line3), findViewById(R.id.state3), loadImage3);
    }


    private void loadLine(String url, TextView lineView, TextView stateView, View loadImage) {
        lineView.setText(url);
        new Thread() {
            @Override
            public void run() {
                String responseTime = calculateResponseTime(url + "main/Check.php");
                runOnUiThread(() -> {
                    loadImage.setVisibility(View.GONE);
                    // These two strings must exactly match the failure texts that
                    // calculateResponseTime returns; any other result is taken as a count of
                    // milliseconds and parsed as an int.
                    if (responseTime.equals("请求失败") || responseTime.equals("请求超时")) {
                        stateView.setText(responseTime);
                        stateView.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else {
                        if (Integer.parseInt(responseTime) >= 1000) {
                            stateView.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                        } else {
                            stateView.setTextColor(ContextCompat.getColor(context, R.color.green));
                        }
                        stateView.setText(responseTime + "ms");
                    }
                });
            }
        }.start();
    }


    private void loadAddress() {
        new Thread() {
            @Override
            public void run() {
                TextView addressView = findViewById(R.id.address);
                try {
                    String response = Module.http(My.ipUrl);
                    // Only the regionName field of the reply is shown; a reply without it throws
                    // JSONException and shows the parse-failure text instead.
                    String address = new JSONObject(response).getString("regionName");
                    runOnUiThread(() -> addressView.setText(address));
                } catch (IOException e) {
                    runOnUiThread(() -> addressView.setText("获取失败"));
                } catch (JSONException e) {
                    runOnUiThread(() -> addressView.setText("解析失败"));
                }
            }
        }.start();
    }


    private String calculateResponseTime(String url) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(url).build();
        // Timing starts before the call and stops only after a successful response, so failures
        // return text instead of a number; for example, a 900 ms round trip comes back as "450".
        long startTime = System.nanoTime();
        // SocketTimeoutException must be caught before the general Exception, or Java rejects the
        // later catch as unreachable; a non-2xx status is reported with the same text as a thrown
        // error.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                long endTime = System.nanoTime();
                // elapsed milliseconds, halved
                return String.valueOf(((endTime - startTime) / 1000000) / 2);
            } else {
                return "请求失败";
            }
        } catch (SocketTimeoutException e) {
            return "请求超时";
        } catch (Exception e) {
            return "请求失败";
        }
    }


    public void end(View view) {
        finish();
    }


}
