/*
 * Builds two shared Retrofit clients when the class loads, both converting JSON with Gson and
 * returning RxJava 1 calls: one for the /api/ path and one for the /MQTTProxy/ path on another
 * port. Base URLs pass through ServerAddress.resolve once, at that point.
 */
package com.talvifen.util;

import com.talvifen.net.ServerAddress;
import retrofit2.Retrofit;

public class RetrofitClients {

    public static Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerAddress.resolve("http://203.0.113.10:5802/api/"))
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create()).build();

    public static Retrofit qqImRetrofit = new Retrofit.Builder().baseUrl(ServerAddress.resolve("http://203.0.113.10:5005/MQTTProxy/"))
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create()).build();

}
