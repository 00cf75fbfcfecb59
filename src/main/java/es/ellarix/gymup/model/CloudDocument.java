/*
 * Wraps a Document for a business with an edit flag so it can be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must use the same order: id,
 * businessId, the edit flag, then a presence marker followed by the document only when it is
 * present.
 */
package es.ellarix.gymup.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudDocument implements Parcelable {

    public Long id;
    public Long businessId;
    public Document document;
    public boolean userCanEdit = false;
    public boolean signatureRequired;

    public CloudDocument() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeLong(this.businessId);
        out.writeInt(this.userCanEdit ? 1 : 0);
        // Writes 1 or 0 before the document so the reader knows whether to read it; a null
        // document is written as just 0.
        out.writeInt(this.document != null ? 1 : 0);
        if (this.document != null) out.writeParcelable(this.document, flags);
    }

    public static final Parcelable.Creator<CloudDocument> CREATOR = new Parcelable.Creator<CloudDocument>() {
        @Override
        public CloudDocument createFromParcel(Parcel in) {
            return new CloudDocument(in);
        }

        @Override
        public CloudDocument[] newArray(int size) {
            return new CloudDocument[size];
        }
    };

    public CloudDocument(Parcel in) {
        this.id = in.readLong();
        this.businessId = in.readLong();
        this.userCanEdit = in.readInt() != 0;
        if (in.readInt() != 0) {
            // Uses Document's class loader so the nested Parcelable can be found while rebuilding.
            this.document = in.readParcelable(Document.class.getClassLoader());
        }
    }

}
