/*
 * Record of one session made of string fields and serialized through AbstractMessage. readFields
 * and writeFields handle the same eighteen strings in the same order, which differs from the
 * declaration order, and every string passes through the reader and writer wrappers with a
 * presence flag. Equality and hashing rest on takeTime alone.
 */
package app.protocol;

import java.io.IOException;

public final class EcgBean extends AbstractMessage
        {

    public String takeTime;
    public String userNo;
    public String devId;
    public String filePath;
    public String bushu;
    public String minWendu;
    public String maxWendu;
    public String mode;
    public String gpsPath;
    public String sleepPath;
    public String recordTime;
    public String heart;
    public String rates;
    public String hrv;
    public String spo2;
    public String bloodPressure;
    public String temperature;

    @Override
    public final void readFields(ObjectInputReader reader, int version) throws IOException
    {
        // Only format version 1 is understood. For any other version nothing is read and every
        // field keeps its earlier value.
        if (version == 1)
        {
            this.recordTime = reader.readUTF();
            this.userNo = reader.readUTF();
            this.devId = reader.readUTF();
            this.filePath = reader.readUTF();
            this.bushu = reader.readUTF();
            this.minWendu = reader.readUTF();
            this.maxWendu = reader.readUTF();
            this.mode = reader.readUTF();
            this.gpsPath = reader.readUTF();
            this.sleepPath = reader.readUTF();

            this.rates =  reader.readUTF();
            this.hrv =  reader.readUTF();
            this.spo2 =  reader.readUTF();
            this.bloodPressure =  reader.readUTF();
            this.temperature =  reader.readUTF();
            this.takeTime =  reader.readUTF();
            this.heart =  reader.readUTF();
            this.endTime =  reader.readUTF();
        }
    }

    public String endTime;

    @Override
    public final void writeFields(ObjectOutputWriter writer) throws IOException
    {

        // The order must match readFields field for field, or every later string lands in the
        // wrong field. writeUTF checks that each string is non-null before writing it.
        writer.writeUTF(recordTime);
        writer.writeUTF(userNo);
        writer.writeUTF(devId);
        writer.writeUTF(filePath);
        writer.writeUTF(bushu);
        writer.writeUTF(minWendu);
        writer.writeUTF(maxWendu);
        writer.writeUTF(mode);
        writer.writeUTF(gpsPath);
        writer.writeUTF(sleepPath);

        writer.writeUTF(rates);
        writer.writeUTF(hrv);
        writer.writeUTF(spo2);
        writer.writeUTF(bloodPressure);
        writer.writeUTF(temperature);
        writer.writeUTF(takeTime);
        writer.writeUTF(heart);
        writer.writeUTF(endTime);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Equality requires exactly the same class and then compares only takeTime, so two beans
        // with the same takeTime are equal whatever their other fields hold.
        if (!(EcgBean.class.equals(obj.getClass())))
            return false;
        EcgBean other = (EcgBean)obj;
        if (this.takeTime == null)
        {
            return other.takeTime == null;
        }
        return this.takeTime.equals(other.takeTime);
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        // The hash comes from takeTime alone, and is 0 when takeTime is null, so it agrees with
        // equals.
        result = prime * result + ((this.takeTime == null) ? 0 : this.takeTime.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "EcgBean [takeTime = " + takeTime + ", userNo=" + userNo + ", devId=" + devId + ", filePath=" + filePath + ", bushu=" + bushu + ", minWendu=" + minWendu + ", maxWendu=" + maxWendu + ", mode=" + mode + ", gpsPath=" + gpsPath + ", sleepPath=" + sleepPath + ", heart=" + heart + ", rates=" + rates + "]";
    }
}
