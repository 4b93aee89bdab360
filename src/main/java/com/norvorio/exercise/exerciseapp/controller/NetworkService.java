/*
 * Retrofit interface for the user-info endpoint: POST sends one UserInfo as the request body, and
 * GET is declared to return one UserInfo.
 */
package com.norvorio.exercise.exerciseapp.controller;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

public interface NetworkService {

    @POST("/userinfo")
    Call<UserInfo> post_userinfo(@Body UserInfo userInfo);

    @GET("/userinfo")
    Call<UserInfo> getAllUserinfo();
}
