/*
 * Data holder for the index response, where data wraps a list of banner slides and a list of
 * goods, each read through plain getters. Only collect on a goods entry can be changed after the
 * object is built.
 */
package com.ralmedor.guwan.index.model;

import java.util.List;

/**
 * The answer of /wenwan/index/index: banner slides and one page of goods.
 */
public class IndexInfoModel {

    /**
     * The getters return the stored objects and lists themselves, so a change made by one caller
     * is seen by everyone holding this model.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<SlideBean> slide;
        private List<GoodsBean> goods;

        public List<SlideBean> getSlide() {
            return slide;
        }

        public List<GoodsBean> getGoods() {
            return goods;
        }

        public static class SlideBean {
            private String title;
            private String image;
            private String href;

            public String getTitle() {
                return title;
            }

            public String getImage() {
                return image;
            }

            public String getHref() {
                return href;
            }
        }

        public static class GoodsBean {
            private String id;
            /**
             * Boxed, so getCollect returns null when the value was never set, while setCollect
             * always stores a non-null int.
             */
            private Integer collect;
            private String headimg;
            private String nikename;
            private String name;
            private String created;
            private String hits;
            private String expert_status;
            /**
             * Tags and photos are kept as lists of strings, one entry per tag or photo.
             */
            private List<String> tag;
            private List<String> photo;

            public String getId() {
                return id;
            }

            public Integer getCollect() {
                return collect;
            }

            /**
             * The only setter, which lets a caller record a changed collect value on the entry it
             * already holds.
             */
            public void setCollect(int collect) {
                this.collect = collect;
            }

            public String getHeadimg() {
                return headimg;
            }

            public String getNikename() {
                return nikename;
            }

            public String getName() {
                return name;
            }

            public String getCreated() {
                return created;
            }

            public String getHits() {
                return hits;
            }

            public String getExpert_status() {
                return expert_status;
            }

            public List<String> getTag() {
                return tag;
            }

            public List<String> getPhoto() {
                return photo;
            }
        }
    }
}
