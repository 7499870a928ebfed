package com.cyvolio.minotia.system.location;

import android.util.Xml;

import com.cyvolio.minotia.system.location.GpsReportInfoUtils.GpsInfo;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Encodes GpsInfo as XML or as a semicolon line, and reads and writes the binary header shared by
 * framed messages.
 */
public class ReportCodec {
    /**
     * Starts at -1 so the first header carries sequence 0.
     */
    public static short sequence = -1;

    public static String buildReportXml(GpsInfo gpsInfo) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        serializer.setOutput(sw);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "REPORT");
        serializer.attribute("", "VER", "0.01");
        serializer.startTag("", "LTRR");
        serializer.startTag("", "REQ_ID");
        serializer.text(gpsInfo.reqId);
        serializer.endTag("", "REQ_ID");
        serializer.startTag("", "RESULT");
        serializer.text(Integer.toString(gpsInfo.result));
        serializer.endTag("", "RESULT");
        serializer.startTag("", "MSSTATUS");
        serializer.text(Integer.toString(gpsInfo.msStatus));
        serializer.endTag("", "MSSTATUS");
        // POSINFO is written only for a successful fix. AREACODE is always empty and STATUS is
        // always "0".
        if (gpsInfo.locationResultOk) {
            serializer.startTag("", "POSINFO");
            serializer.startTag("", "POSITIONRESULT");
            serializer.text(Integer.toString(gpsInfo.positionResult));
            serializer.endTag("", "POSITIONRESULT");
            serializer.startTag("", "LOCALTIME");
            serializer.text(gpsInfo.localTime);
            serializer.endTag("", "LOCALTIME");
            serializer.startTag("", "LATTITUDETYPE");
            serializer.text(Integer.toString(gpsInfo.latitudeType));
            serializer.endTag("", "LATTITUDETYPE");
            serializer.startTag("", "LATTITUDE");
            serializer.text(gpsInfo.latitude);
            serializer.endTag("", "LATTITUDE");
            serializer.startTag("", "LONGITUDETYPE");
            serializer.text(Integer.toString(gpsInfo.longitudeType));
            serializer.endTag("", "LONGITUDETYPE");
            serializer.startTag("", "LONGITUDE");
            serializer.text(gpsInfo.longitude);
            serializer.endTag("", "LONGITUDE");
            serializer.startTag("", "VELOCITY");
            serializer.text(Float.toString(gpsInfo.speed));
            serializer.endTag("", "VELOCITY");
            serializer.startTag("", "DIRECTION");
            serializer.text(Integer.toString(gpsInfo.bearing));
            serializer.endTag("", "DIRECTION");
            serializer.startTag("", "RADIUS");
            serializer.text(Integer.toString(gpsInfo.radius));
            serializer.endTag("", "RADIUS");
            serializer.startTag("", "AREACODE");
            serializer.text("");
            serializer.endTag("", "AREACODE");
            serializer.startTag("", "STATUS");
            serializer.text("0");
            serializer.endTag("", "STATUS");
            serializer.endTag("", "POSINFO");
        }
        serializer.endTag("", "LTRR");
        serializer.endTag("", "REPORT");
        serializer.endDocument();
        return sw.toString();
    }

    /**
     * A failed fix gives only the five leading fields, such as "r1;3;2;0;1". The trailing "; ;0"
     * stands in for area code and status.
     */
    public static String buildReportLine(GpsInfo gpsInfo, String reqId, int index) {
        String msg = reqId + ";" + index + ";" + gpsInfo.locType + ";" + gpsInfo.result + ";" + gpsInfo.msStatus;
        if (!gpsInfo.locationResultOk) {
            return msg;
        }
        return ((((((((msg + ";" + gpsInfo.localTime) + ";" + gpsInfo.latitudeType) + ";" + gpsInfo.latitude) + ";" + gpsInfo.longitudeType) + ";" + gpsInfo.longitude) + ";" + gpsInfo.speed) + ";" + gpsInfo.bearing) + ";" + gpsInfo.radius) + "; ;0";
    }

    /**
     * The payload starts at offset 5, after the marker, length and sequence.
     */
    public static String extractString(byte[] rawData, int length) {
        return copyBytes(rawData, 5, length);
    }

    private static String copyBytes(byte[] rawData, int offset, int length) {
        // Returns null when fewer than length bytes follow the offset. A negative length passes
        // this check and makes the allocation throw.
        if (rawData.length - offset < length) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(rawData, offset, data, 0, length);
        // Decoded with the platform default charset.
        return new String(data);
    }

    /**
     * The length is signed, so bytes 0x80 0x00 read as -32768.
     */
    public static short readLength(byte[] rawData) {
        return readShort(rawData, 1);
    }

    // Header layout: marker byte, big-endian length at 1, big-endian sequence number at 3.
    public static void writeHeader(byte[] data, short length) {
        // data must hold at least 5 bytes.
        data[0] = -32;
        putShort(data, length, 1);
        sequence = (short) (sequence + 1);
        // The short cast already wraps 32767 to -32768, and % 65536 leaves any short unchanged. On
        // the wire the sequence therefore runs 0..65535.
        sequence = (short) (sequence % 65536);
        putShort(data, sequence, 3);
    }

    private static void putShort(byte[] rawData, short value, int position) {
        // Big-endian order, so 0x1234 is written as 0x12 then 0x34.
        rawData[position] = (byte) (value >> 8);
        rawData[position + 1] = (byte) (value >> 0);
    }

    public static short readSequence(byte[] rawData) {
        return readShort(rawData, 3);
    }

    private static short readShort(byte[] rawData, int position) {
        // Masking with 255 drops sign extension before the two bytes are combined.
        return (short) (((rawData[position] & 255) << 8) | (rawData[position + 1] & 255));
    }
}
