/*
 * Fetches one page of home-list goods, parses it with Gson into IndexInfoModel and hands it to the
 * caller's IndexInterface, showing the Home loading indicator while the request runs.
 */
package com.ralmedor.guwan.index.presenter;

import android.content.Context;
import android.view.View;

import com.ralmedor.guwan.Home;
import com.ralmedor.guwan.index.IndexInterface;
import com.ralmedor.guwan.index.model.IndexInfoModel;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class IndexPresenter{
    private Context context;

    public IndexPresenter(Context context) {
        this.context = context;
    }

    public void IndexHttp(IndexInterface next, int page, int type) {
        Home.home.load(View.VISIBLE);
        // Page size is fixed at 20; for example, page 2 with type 1 gives
        // /wenwan/index/index?page=2&pagesize=20&kind=1.
        String uri = "/wenwan/index/index?page=" + page + "&pagesize=20&kind=" + type;
        OkHttpClientManager.getAsyn(uri, new OkHttpClientManager.StringCallback() {
            // On failure only the indicator is hidden; next is not called, so the caller receives
            // nothing.
            @Override
            public void onFailure(Request request, IOException e) {
                Home.home.load(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                Home.home.load(View.GONE);
                IndexInfoModel informationBean = new Gson().fromJson(response, IndexInfoModel.class);
                next.next(informationBean);
            }
        });

    }

}
