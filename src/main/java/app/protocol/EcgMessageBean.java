/*
 * Holds one fixed-size packet: a sequence number, battery, lead-off flag, several readings and 250
 * bytes of ECG samples. readFields and writeFields move these fields in one order through the Java
 * data streams, which are big-endian, while writeTo writes the same order to a file in
 * little-endian. Both layouts are 21 header bytes followed by the ECG block, 271 bytes in all, and
 * status is part of neither.
 */
package app.protocol;

import checks.Checks;
import logging.AppLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EcgMessageBean extends AbstractMessage {
    public byte leadoff;
    public short heartRate;
    public short arrhythmia;
    public byte rr;
    public short moving;
    public short temp;
    public int seq;
    public int step;
    public byte battery;
    public short oxygen;
    public byte status;
    public byte[] ecgData;

    /**
     * Returns the two bytes of a short, low byte first; for example, 0x0102 gives {0x02, 0x01}.
     */
    public static byte[] shortToLittleEndian(short shr) {
        byte[] array = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(shr).array();
        Checks.checkNotNullExpressionValue(array, "allocate(2).order(ByteOr\u2026AN).putShort(shr).array()");
        return array;
    }

    @Override
    public void readFields(ObjectInputReader objectInputReader, int version) throws IOException {
        this.seq = objectInputReader.input.readInt();
        this.battery = objectInputReader.input.readByte();
        this.leadoff = objectInputReader.input.readByte();
        this.heartRate = objectInputReader.input.readShort();
        this.arrhythmia = objectInputReader.input.readShort();
        this.rr = objectInputReader.input.readByte();
        this.moving = objectInputReader.input.readShort();
        this.oxygen = objectInputReader.input.readShort();
        this.temp = objectInputReader.input.readShort();
        this.step = objectInputReader.input.readInt();
        // A fresh 250-byte array is allocated on every read and then filled from the stream.
        this.ecgData = new byte[250];
        objectInputReader.input.readFully(getEcgData());
    }

    @Override
    public void writeFields(ObjectOutputWriter out) throws IOException {
        out.writeInt(this.seq);
        out.writeByte(this.battery);
        out.writeByte(this.leadoff);
        out.writeShort(this.heartRate);
        out.writeShort(this.arrhythmia);
        out.writeByte(this.rr);
        out.writeShort(this.moving);
        out.writeShort(this.oxygen);
        out.writeShort(this.temp);
        out.writeInt(this.step);
        out.write(getEcgData());
    }

    /**
     * Never returns null: an unset array ends in an exception instead.
     */
    public final byte[] getEcgData() {
        byte[] data = this.ecgData;
        if (data != null) {
            return data;
        }
        Checks.throwUninitializedProperty("ecg_data");
        throw null;
    }

    /**
     * Single-byte fields go through write(int), which keeps only the low 8 bits. Multi-byte fields
     * are converted to little-endian first, so this layout differs in byte order from writeFields.
     */
    public final void writeTo(FileOutputStream fileOutputStream) throws IOException {
        int seqValue = this.seq;
        byte[] array = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(seqValue).array();
        Checks.checkNotNullExpressionValue(array, "allocate(4).order(ByteOr\u2026DIAN).putInt(shr).array()");
        fileOutputStream.write(array);
        fileOutputStream.write(this.battery);
        fileOutputStream.write(this.leadoff);
        fileOutputStream.write(shortToLittleEndian(this.heartRate));
        fileOutputStream.write(shortToLittleEndian(this.arrhythmia));
        fileOutputStream.write(this.rr);
        fileOutputStream.write(shortToLittleEndian(this.moving));
        fileOutputStream.write(shortToLittleEndian(this.oxygen));
        fileOutputStream.write(shortToLittleEndian(this.temp));
        int stepValue = this.step;
        byte[] array2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(stepValue).array();
        Checks.checkNotNullExpressionValue(array2, "allocate(4).order(ByteOr\u2026DIAN).putInt(shr).array()");
        fileOutputStream.write(array2);
        fileOutputStream.write(getEcgData());
    }

    @Override
    public String toString() {
        // status is printed here, but the ECG samples are not.
        return AppLogger.appendWithSuffix(new StringBuilder("EcgMessageBean [status=").append(this.status).append(", seq=").append(this.seq).append(", bat=").append(this.battery).append(", leadoff=").append(this.leadoff).append(", hr=").append(this.heartRate).append(", arr=").append(this.arrhythmia).append(", rr=").append(this.rr).append(", moving=").append(this.moving).append(", temp=").append(this.temp).append(", step="), this.step, ']');
    }
}
