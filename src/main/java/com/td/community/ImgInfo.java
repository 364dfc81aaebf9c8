package com.td.community;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of a post: its server path, its caption and the full URL of its thumbnail.
 */
public class ImgInfo implements Parcelable {
	private String src;
	private String text;
	private String thumb;

	public ImgInfo() {
	}

	private ImgInfo(Parcel in) {
		src = in.readString();
		text = in.readString();
		thumb = in.readString();
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getThumb() {
		return thumb;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(src);
		dest.writeString(text);
		dest.writeString(thumb);
	}

	public static final Creator<ImgInfo> CREATOR = new Creator<ImgInfo>() {
		@Override
		public ImgInfo createFromParcel(Parcel source) {
			return new ImgInfo(source);
		}

		@Override
		public ImgInfo[] newArray(int size) {
			return new ImgInfo[size];
		}
	};
}
