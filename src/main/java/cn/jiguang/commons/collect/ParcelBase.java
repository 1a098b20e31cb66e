/*
 * A /proc file's text (read once, trimmed) that can travel through a Parcel as one string.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class ParcelBase implements Parcelable {
    protected final String content;

    protected ParcelBase(Parcel parcel) {
        this.content = parcel.readString();
    }

    protected ParcelBase(String path) throws IOException {
        this.content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
    }
}
