/*
 * Holds the goods list of the index response, keeping only each entry's name and photo list, each
 * read through a plain getter.
 */
package com.ralmedor.guwan.shop.home.model;

import java.util.List;

/**
 * The goods of a /wenwan/index/index page, as the shop list shows them.
 */
public class HomeInfoModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<GoodsBean> goods;

        public List<GoodsBean> getGoods() {
            return goods;
        }

        /**
         * A narrower view of an index goods entry. The response's other fields are not kept here.
         */
        public static class GoodsBean {
            private String name;
            private List<String> photo;

            public String getName() {
                return name;
            }

            public List<String> getPhoto() {
                return photo;
            }
        }
    }
}
