/*
 * Carries a video's key, identifiers, path, user name and title, plus a playback position and
 * rate, across Android Parcels. writeToParcel and the Parcel constructor must handle the fields in
 * the same order and with matching types, because a Parcel is read back by position. CREATOR is
 * the hook the platform uses to rebuild instances from a Parcel.
 */
package com.valvitec.etfilestream;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoSource implements Parcelable {
    //视频的密钥
    public String sectionKey;
    public String courseId;
    public String lessonId;
    public String sectionPath;
    public String sectionId;
    //用户名
    public String userName;
    //视频的标题名
    public String titleName;
    //播放的进度点
    public long playPoint;
    //倍频
    public float rate;

    /**
     * Writes seven strings, then the long position, then the float rate. A new field must be added
     * at the same place in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sectionKey);
        dest.writeString(this.courseId);
        dest.writeString(this.lessonId);
        dest.writeString(this.sectionPath);
        dest.writeString(this.sectionId);
        dest.writeString(this.userName);
        dest.writeString(this.titleName);
        dest.writeLong(this.playPoint);
        dest.writeFloat(this.rate);
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no special objects such as file descriptors.
        return 0;
    }

    /**
     * Fields start as null, 0 and 0.0f until the caller sets them.
     */
    public VideoSource() {

    }

    @Override
    public String toString() {
        // Lists every field except rate.
        return "VideoSource{" +
                "sectionKey='" + sectionKey + '\'' +
                ", courseId='" + courseId + '\'' +
                ", lessonId='" + lessonId + '\'' +
                ", sectionPath='" + sectionPath + '\'' +
                ", sectionId='" + sectionId + '\'' +
                ", userName='" + userName + '\'' +
                ", titleName='" + titleName + '\'' +
                ", playPoint='" + playPoint + '\'' +
                '}';
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Any mismatch would shift every later value
     * into the wrong field.
     */
    protected VideoSource(Parcel in) {
        this.sectionKey = in.readString();
        this.courseId = in.readString();
        this.lessonId = in.readString();
        this.sectionPath = in.readString();
        this.sectionId = in.readString();
        this.userName = in.readString();
        this.titleName = in.readString();
        this.playPoint = in.readLong();
        this.rate = in.readFloat();
    }

    public static final Creator<VideoSource> CREATOR = new Creator<VideoSource>() {
        @Override
        public VideoSource createFromParcel(Parcel source) {
            return new VideoSource(source);
        }

        @Override
        public VideoSource[] newArray(int size) {
            // Returns an array of nulls for the platform to fill.
            return new VideoSource[size];
        }
    };
}
