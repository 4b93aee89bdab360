/*
 * Application subclass that stores itself in a static field when created and lazily builds one
 * Retrofit NetworkService for a given host and port. getInstance returns null until onCreate has
 * run, and getNetworkService returns null until buildNetworkService has run.
 */
package com.norvorio.exercise.exerciseapp.controller;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class RestController extends Application {

    private static RestController instance;
    public static RestController getInstance() { return instance; }


    private String baseUrl;
    private NetworkService networkService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;


    }



    public NetworkService getNetworkService(){

        return networkService;

    }


    public void buildNetworkService(String ip_address, int port){

        synchronized (RestController.class) {
            if (networkService == null) {

                baseUrl = String.format("http://%s:%d", ip_address, port);

                Gson gson = new GsonBuilder()
                        .create();

                GsonConverterFactory gsonFactory = GsonConverterFactory.create(gson);

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(gsonFactory)
                        .build();

                networkService = retrofit.create(NetworkService.class);
            }
        }
    }
}
