/*
 * Scans the device media store for images and videos and hands the combined list to a callback; it
 * also offers a standalone check for whether a video file has an H.264 track. queryAll starts a
 * background thread that runs queryImages and then queryVideos into one shared list, and
 * queryVideos runs only if the image query succeeded. Each row becomes a MultiModel, which can be
 * passed between components as a Parcelable. A video is kept only when FFmpeg reports an h264
 * codec and its path has no character in the U+4E00–U+9FA5 range.
 */
package com.sellelix.aijian.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.model.CodecInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class QueryProcessor {

    /**
     * Only a weak reference to the Context is held. All queries go through resolver, which is
     * taken once in the constructor while the context is known to be alive.
     */
    private WeakReference<Context> context;
    private ContentResolver resolver;

    public QueryProcessor(Context context) {
        this.context = new WeakReference<>(context);
        resolver = context.getContentResolver();
    }

    /**
     * 在子线程中查询用户本地图片视频数据
     */
    public void queryAll(final QueryCallback callback) {
        if (context == null) {
            return;
        }
        // The scan runs on a new thread, and both callback methods are called on that thread, not
        // on the main thread. Images are queried first, so all images come before all videos in
        // the list. A failed query ends the scan with queryFailed alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new list is created for each scan, so separate queryAll calls never share or
                // mix results.
                ArrayList<MultiModel> models = new ArrayList<>();
                if (queryImages(models, callback) && queryVideos(models, callback)) {
                    callback.querySuccess(models);
                }
            }
        }).start();
    }

    /**
     * 查询本地的图片数据; false when the query failed
     */
    public boolean queryImages(ArrayList<MultiModel> models, QueryCallback callback) {
        // This queries all columns with no filter and no sort order. Rows arrive in the provider's
        // default order. Each query has its own cursor, closed when it is read.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // A null cursor means the provider could not be queried. The callback is told, and
        // returning false stops queryAll before videos are read.
        if (cursor == null) {
            callback.queryFailed();
            return false;
        }
        while (cursor.moveToNext()) {
            MultiModel model = new MultiModel();
            model.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            model.setDate(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
            // Type 0 marks images and 1 marks videos. The date field holds the DATE_ADDED column
            // read as text, and images keep a null duration.
            model.setType(0);
            models.add(model);
        }
        cursor.close();
        return true;
    }

    private boolean queryVideos(ArrayList<MultiModel> models, QueryCallback callback) {
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            callback.queryFailed();
            return false;
        }
        while (cursor.moveToNext()) {
            MultiModel model = new MultiModel();
            model.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            model.setDate(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
            model.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            model.setType(1);
            try {
                // Each path is probed with FFmpeg, and the row is kept only if the codec name is
                // exactly "h264" and the path has no character in U+4E00–U+9FA5. A null path ends
                // in the catch, because Pattern.matches throws on null, so such rows are dropped.
                CodecInfo codecInfo = FFmpegCommand.getCodecInfo(model.path, 1);
                boolean isH264 = (codecInfo != null && "h264".equals(codecInfo.getName()));
                if (!hasChineseCharacter(model.path) && isH264) {
                    models.add(model);
                }
            } catch (Exception e) {
                // A file whose codec cannot be probed is left out; the scan goes on.
            }
        }
        cursor.close();
        return true;
    }


    /**
     * Opens the file with MediaExtractor and returns true at the first track whose MIME type is
     * video/avc. Files that cannot be opened, or that hold no such track, give false.
     */
    public boolean isVideoH264(String videoPath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(mime)) {
                    return true; // 找到 H.264 视频轨道
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            // release runs on every exit, including the early return from inside the loop.
            extractor.release();
        }
        return false;
    }

    private Boolean hasChineseCharacter(String str) {
        // matches requires the whole string to match, hence the leading and trailing .* around the
        // character class.
        String regStr = ".*[\u4E00-\u9FA5].*";
        return Pattern.matches(regStr, str);
    }


    /**
     * type is 0 for an image and 1 for a video, as set by the queries. isSelect starts false and
     * is not changed by the queries.
     */
    public static class MultiModel implements Parcelable {
        public String path;
        public String date;
        public Long duration;
        public Boolean isSelect = false;
        public int type;

        public MultiModel() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(date);
            // A flag byte precedes duration so that null survives the round trip: 0 means null,
            // and 1 means a long follows.
            if (duration == null) dest.writeByte((byte) 0x00);
            else {
                dest.writeByte((byte) 0x01);
                dest.writeLong(duration);
            }
            // isSelect is stored as 0 for null, 1 for true and 2 for false. The reader maps 0 back
            // to null and any other byte to whether it equals 1.
            dest.writeByte(isSelect == null ? 0 : (isSelect ? (byte) 1 : (byte) 2));
            dest.writeInt(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them: path, date, the
         * duration flag and value, the isSelect byte, then type.
         */
        protected MultiModel(Parcel in) {
            path = in.readString();
            date = in.readString();
            duration = in.readByte() == 0 ? null : in.readLong();
            byte isSelectVal = in.readByte();
            isSelect = isSelectVal == 0 ? null : isSelectVal == (byte) 0x01;
            type = in.readInt();
        }

        public static final Creator<MultiModel> CREATOR = new Creator<MultiModel>() {
            @Override
            public MultiModel createFromParcel(Parcel in) {
                return new MultiModel(in);
            }

            @Override
            public MultiModel[] newArray(int size) {
                return new MultiModel[size];
            }
        };

        public void setPath(String path) {
            this.path = path;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDuration(Long duration) {
            this.duration = duration;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "MultiModel{" +
                    "path='" + path + '\'' +
                    ", date='" + date + '\'' +
                    ", duration=" + duration +
                    ", isSelect=" + isSelect +
                    ", type=" + type +
                    '}';
        }
    }

    public interface QueryCallback {
        void querySuccess(ArrayList<MultiModel> multiModels);
        void queryFailed();
    }
}
