/*
 * Picks a reachable server base address by probing the entries of My.domainList in parallel.
 * checkDomains submits one pingDomain task per entry to a cached thread pool and reads the results
 * in the order they finish. It returns the first non-null result. pingDomain sends one GET to the
 * domain plus "main/check.php" and returns the domain only on a successful response. The last list
 * entry is probed only when isRoot is true.
 */
package com.BrariLin.interent;

import com.BrariLin.assist.My;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    /**
     * Returns null when every probe yields null, or when waiting is interrupted or a task throws.
     */
    public static String checkDomains(boolean isRoot) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        CompletionService<String> completionService = new ExecutorCompletionService<>(executorService);

        // 提交所有任务到线程池
        for (String domain : My.domainList) {
            completionService.submit(() -> pingDomain(domain, isRoot));
        }

        try {
            // 获取最先完成的任务结果
            for (int i = 0; i < My.domainList.length; i++) {
                Future<String> future = completionService.take(); // 获取已完成任务的Future
                String result = future.get();
                if (result != null) {
                    // Interrupts the probes still running once a winner is known.
                    executorService.shutdownNow(); // 取消其他未完成的任务
                    return result;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // 出现异常时返回 null
        } finally {
            // Releases the pool threads on every path, including when all probes return null.
            executorService.shutdown();
        }
        return null;
    }

    public static String pingDomain(String domain, boolean isRoot) {
        // Example: with entries A, B, C and isRoot false, C returns null at once without a
        // request, while A and B are probed.
        if (isRoot || !Objects.equals(domain, My.domainList[My.domainList.length - 1])) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS) // 设置连接超时时间
                    .build();

            Request request = new Request.Builder()
                    .url(domain + "main/check.php") // 添加请求路径 (main/check.php)
                    .build();

            // try-with-resources closes the response. A non-2xx status falls through to the null
            // return, just as an IOException does.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return domain; // 如果请求成功，返回域名
                }
            } catch (IOException e) {
                // 请求失败后不抛出异常，直接返回 null
            }
            return null;
        } else return null;
    }
}
