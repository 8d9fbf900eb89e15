/*
 * Requests one page of home data and passes the result to a HomeInterface callback. HomeHttp
 * builds the relative URL and OkHttpClientManager performs it asynchronously. The callback then
 * receives either the IOException on failure or the JSON response, parsed by Gson into a
 * HomeInfoModel.
 */
package com.ralmedor.guwan.shop.home.presenter;

import android.content.Context;
import android.util.Log;

import com.ralmedor.guwan.shop.home.HomeInterface;
import com.ralmedor.guwan.shop.home.model.HomeInfoModel;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class HomePresenter {
    private Context context;
    public HomePresenter(Context context){
        this.context =context;
    }
    public void HomeHttp(final HomeInterface next, int page, int kind){
        // Page size is fixed at 20, so for page 2 and kind 1 the query reads
        // page=2&pagesize=20&kind=1.
        String url = "/wenwan/index/index?page="+page+"&pagesize=20&kind="+kind;
        OkHttpClientManager.getAsyn(url, new OkHttpClientManager.StringCallback() {
            // A failed request hands its error to next instead of the model.
            @Override
            public void onFailure(Request request, IOException e) {
                next.next(e);
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();

                HomeInfoModel homeInfoModel = gson.fromJson(response, HomeInfoModel.class);
                Log.e("xxxxx",homeInfoModel.toString());

                next.next(homeInfoModel);

            }
        });


    }
}
