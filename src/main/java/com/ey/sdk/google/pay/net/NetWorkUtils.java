/*
 * Builds one shared Retrofit client for ApiServices and computes MD5 request signatures from
 * parameter maps. baseUrl must be set before the first createApiService call, because the Retrofit
 * built then is cached in the static field and reused. A later change to baseUrl has no effect
 * while that client remains. signature sorts the keys with bubbleSort, joins the non-empty pairs,
 * appends the key, hashes the result and renders it with bytesToHexString.
 */
package com.ey.sdk.google.pay.net;

import com.ey.sdk.google.pay.service.itf.ApiServices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetWorkUtils {
    public static Retrofit retrofit;
    public static String baseUrl;

    /**
     * Sorts in place in ascending String.compareTo order, so the ordering is case-sensitive and
     * uppercase sorts before lowercase. Each pass moves the largest remaining entry to the end.
     */
    public static void bubbleSort(String[] array) {
        for (int i = 0; i < array.length - 1; i++) {
            for (int j = 0; j < array.length - 1 - i; j++) {
                if (array[j].compareTo(array[j + 1]) > 0) {
                    String temp = array[j + 1];
                    array[j + 1] = array[j];
                    array[j] = temp;
                }
            }
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        String hexStr = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        char[] chars = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // The high nibble comes first. For b = -1, (b >> 4) & 15 = 15 and b & 15 = 15, giving
            // "FF", so a 16-byte MD5 digest becomes 32 uppercase characters.
            chars[index++] = hexs[(b >> 4) & 15];
            chars[index++] = hexs[b & 15];
        }
        return new String(chars);
    }


    public static ApiServices createApiService() {
        // Built only once, with 30-second connect and read timeouts and RetryInterceptor; later
        // calls only create a new service proxy.
        if (retrofit == null) {
            OkHttpClient okHttpClient = (new OkHttpClient.Builder())
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new RetryInterceptor())
                    .build();
            retrofit = (new Retrofit.Builder())
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit.create(ApiServices.class);
    }

    /**
     * Example: {b="2", a="1", c=""} with key K hashes "a=1&b=2&K", because keys are sorted and
     * null or empty values are skipped. An empty map hashes K alone.
     */
    public static String signature(Map<String, String> paths, String key) throws NoSuchAlgorithmException {

        String[] keys = paths.keySet().toArray(new String[0]);
        bubbleSort(keys);
        StringBuilder sb = new StringBuilder();
        for (String s : keys) {
            String id = paths.get(s);
            if (null != id && !"".equals(id)) {
                sb.append(s).append("=").append(id).append("&");
            }
        }
        sb.append(key);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] bytes = md5.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        return bytesToHexString(bytes);

    }

}
