/*
 * Describes a stored file with its name, URL, type and preview data, and can travel between
 * Android components as a Parcelable. It also offers fixed MIME type lists by media kind, and
 * combineMimeTypes merges the chosen lists into one array. writeToParcel and the Parcel
 * constructor handle the eight fields in the same order, so a field added to one must be added to
 * the other at the same position.
 */
package es.ellarix.gymup.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Document implements Parcelable {

    public static final String[] IMAGE_MIME_TYPES = {"image/jpeg", "image/png", "image/gif"};
    public static final String[] AUDIO_MIME_TYPES = {"audio/mpeg", "audio/wav", "audio/ogg"};
    public static final String[] VIDEO_MIME_TYPES = {"video/mp4", "video/webm", "video/ogg"};
    public static final String[] APPLICATION_MIME_TYPES = {"application/pdf", "application/zip",
            "application/doc", "application/ms-doc", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};

    /**
     * Appends the chosen groups in the order images, video, audio, applications; e.g. images and
     * audio give the three image types followed by the three audio types, and all flags false give
     * an empty array.
     */
    public static final String[] combineMimeTypes(boolean images, boolean video, boolean audio, boolean applications) {
        List<String> accepted = new ArrayList<>();
        if (images) {
            Collections.addAll(accepted, IMAGE_MIME_TYPES);
        }
        if (video) {
            Collections.addAll(accepted, VIDEO_MIME_TYPES);
        }
        if (audio) {
            Collections.addAll(accepted, AUDIO_MIME_TYPES);
        }
        if (applications) {
            Collections.addAll(accepted, APPLICATION_MIME_TYPES);
        }
        return accepted.toArray(new String[accepted.size()]);
    }

    public Long id;
    public String name;
    public String url;
    public String type;
    public String thumbnail;
    public String preview;
    public String duration;
    public String medium;

    public Document() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // id is written as a primitive long, so the Long field must be non-null here or unboxing
        // throws.
        out.writeLong(id);
        // writeString accepts null and readString returns it, so the string fields may be null.
        out.writeString(name);
        out.writeString(url);
        out.writeString(type);
        out.writeString(thumbnail);
        out.writeString(preview);
        out.writeString(duration);
        out.writeString(medium);
    }

    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    public Document(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.url = in.readString();
        this.type = in.readString();
        this.thumbnail = in.readString();
        this.preview = in.readString();
        this.duration = in.readString();
        this.medium = in.readString();
    }

}
