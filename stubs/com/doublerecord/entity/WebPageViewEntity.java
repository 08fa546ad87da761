package com.doublerecord.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the MeiX record SDK (served by no registry): the record page's address and client
 * id, passed to MeiXWebViewActivity in its intent.
 */
public class WebPageViewEntity implements Parcelable {
    private String baseUrl;
    private String client_id;

    public WebPageViewEntity() {
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseUrl);
        dest.writeString(client_id);
    }

    public static final Creator<WebPageViewEntity> CREATOR = new Creator<WebPageViewEntity>() {
        @Override
        public WebPageViewEntity createFromParcel(Parcel source) {
            WebPageViewEntity entity = new WebPageViewEntity();
            entity.setBaseUrl(source.readString());
            entity.setClient_id(source.readString());
            return entity;
        }

        @Override
        public WebPageViewEntity[] newArray(int size) {
            return new WebPageViewEntity[size];
        }
    };
}
