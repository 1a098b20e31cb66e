/*
 * One Parcelable.Creator serves many ExoPlayer parcelable types, picked by the type code given to
 * the constructor. createFromParcel and newArray switch on the same codes, so each code names one
 * class in both. Codes 0 to 16 cover ID3 frames, MP4 entries, SCTE-35 commands, a Vorbis comment,
 * a download request and a stream key, and every other code maps to Requirements. Each branch must
 * read values in exactly the order that type wrote them, or later fields come out shifted or
 * wrong.
 */
package app.metadata.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.InternalFrame;
import com.google.android.exoplayer2.metadata.id3.MlltFrame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.metadata.mp4.MdtaMetadataEntry;
import com.google.android.exoplayer2.metadata.mp4.MotionPhotoMetadata;
import com.google.android.exoplayer2.metadata.mp4.SmtaMetadataEntry;
import com.google.android.exoplayer2.metadata.scte35.PrivateCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceInsertCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceNullCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceScheduleCommand;
import com.google.android.exoplayer2.metadata.scte35.TimeSignalCommand;
import com.google.android.exoplayer2.metadata.vorbis.VorbisComment;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.common.collect.ImmutableList;

public final class MetadataCreator
  implements Parcelable.Creator
{
    /**
     * Builds one object from the parcel for the configured code. Most branches hand the whole
     * parcel to that class's CREATOR, and a few read the values here and pass them to a
     * plain constructor.
     */
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Every branch, including the default, sets this, so the method does not return the
        // initial null.
        Object metadata = null;
        switch(this.type)
        {
            case 0:
                metadata = GeobFrame.CREATOR.createFromParcel(parcel);
                break;

            case 1:
                metadata = InternalFrame.CREATOR.createFromParcel(parcel);
                break;

            case 2:
                metadata = MlltFrame.CREATOR.createFromParcel(parcel);
                break;

            case 3:
                metadata = PrivFrame.CREATOR.createFromParcel(parcel);
                break;

            case 4:
                // Reads mimeType, format and lobbyInfo in that order. The getClass calls make a
                // null mimeType or lobbyInfo throw NullPointerException, while format may be null.
                String mimeType = parcel.readString();
                mimeType.getClass();
                String format = parcel.readString();
                String[] lobbyInfo = parcel.createStringArray();
                lobbyInfo.getClass();
                // The string array goes through ImmutableList.copyOf, and the list becomes the frame's third
                // argument.
                ImmutableList values = ImmutableList.copyOf(lobbyInfo);
                metadata = new TextInformationFrame(mimeType, format, values);
                break;

            case 5:
                metadata = UrlLinkFrame.CREATOR.createFromParcel(parcel);
                break;

            case 6:
                metadata = MdtaMetadataEntry.CREATOR.createFromParcel(parcel);
                break;
              
            case 7:
                metadata = MotionPhotoMetadata.CREATOR.createFromParcel(parcel);
                break;

            case 8:
                metadata = SmtaMetadataEntry.CREATOR.createFromParcel(parcel);
                break;

            case 9:
                metadata = PrivateCommand.CREATOR.createFromParcel(parcel);
                break;

            case 10:
                metadata = SpliceInsertCommand.CREATOR.createFromParcel(parcel);
                break;

            case 11:
                // This branch reads nothing, so it uses no bytes from the parcel.
                metadata = new SpliceNullCommand();
                break;

            case 12:
                metadata = SpliceScheduleCommand.CREATOR.createFromParcel(parcel);
                break;

            case 13:
                {
                    // Two longs are read in order, as the command's first and second values.
                    metadata = TimeSignalCommand.CREATOR.createFromParcel(parcel);
                }
                break;

            case 14:
                metadata = VorbisComment.CREATOR.createFromParcel(parcel);
                break;

            case 15:
                metadata = DownloadRequest.CREATOR.createFromParcel(parcel);
                break;

            case 16:
                metadata = StreamKey.CREATOR.createFromParcel(parcel);
                break;

            // Any code outside 0 to 16, including negative ones, reads a single int as the
            // Requirements flags.
            default:
                {
                    int flags = parcel.readInt();
                    metadata = new Requirements(flags);
                }
                break;
        }

        return metadata;
    }

    /**
     * Returns an array whose element type matches what createFromParcel makes for the same code.
     * For example, code 13 gives TimeSignalCommand[size], and storing a different type in it would
     * throw ArrayStoreException.
     */
    @Override
    public final Object[] newArray(int size)
    {
        Object[] metadataArray = null;
        switch(this.type)
        {
            case 0:
                metadataArray = new GeobFrame[size];
                break;

            case 1:
                metadataArray = new InternalFrame[size];
                break;

            case 2:
                metadataArray = new MlltFrame[size];
                break;

            case 3:
                metadataArray = new PrivFrame[size];
                break;

            case 4:
                metadataArray = new TextInformationFrame[size];
                break;

            case 5:
                metadataArray = new UrlLinkFrame[size];
                break;

            case 6:
                metadataArray = new MdtaMetadataEntry[size];
                break;
                
            case 7:
                metadataArray = new MotionPhotoMetadata[size];
                break;

            case 8:
                metadataArray = new SmtaMetadataEntry[size];
                break;

            case 9:
                metadataArray = new PrivateCommand[size];
                break;

            case 10:
                metadataArray = new SpliceInsertCommand[size];
                break;

            case 11:
                metadataArray = new SpliceNullCommand[size];
                break;

            case 12:
                metadataArray = new SpliceScheduleCommand[size];
                break;

            case 13:
                metadataArray = new TimeSignalCommand[size];
                break;

            case 14:
                metadataArray = new VorbisComment[size];
                break;

            case 15:
                metadataArray = new DownloadRequest[size];
                break;

            case 16:
                metadataArray = new StreamKey[size];
                break;

            // This matches the default branch of createFromParcel, so unknown codes give
            // Requirements arrays.
            default:
                metadataArray = new Requirements[size];
                break;
        }

        return metadataArray;
    }

    /**
     * The code is fixed here for the life of the creator, and every parcel it reads must hold that
     * one type.
     */
    public MetadataCreator(int type)
    {
        super();
        this.type = type;
    }

    public final int type;
}
