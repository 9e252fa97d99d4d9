/*
 * Turns a frame into bytes and back. Callers set the tid, the objects, the service and the
 * properties and then call encode. Received bytes go through parse or decode, which fill the same
 * public fields. encode and decode work from propertyCount, not from the array length, and
 * setProperties is the one setter that keeps the two in step. The nested types are plain holders
 * whose fields are written directly.
 */
package app.discovery;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * One SYTALIN frame on the home network: header 0x10 0x81, a two-byte transaction id, the source
 * and destination objects (three bytes each), the service code, the property count, then each
 * property as code, data length and data.
 */
public class SytalinFrame {

    public short tid;
    public Service service = new Service();
    public ObjectCode sourceObject = new ObjectCode((byte) 0, (byte) 0, (byte) 0);
    public ObjectCode destObject = new ObjectCode((byte) 0, (byte) 0, (byte) 0);
    public FrameProperty[] properties;
    /**
     * Must not exceed properties.length. Assigning properties directly leaves this count stale.
     */
    public int propertyCount;

    public SytalinFrame(short tid) {
        this.tid = tid;
    }

    /**
     * Reads a whole frame. Returns null when the bytes are not a frame.
     */
    public static SytalinFrame parse(byte[] bytes) {
        // decode overwrites the tid given here.
        SytalinFrame frame = new SytalinFrame((short) 0);
        // Bytes left over after a valid frame are accepted, and the byte count decode returns is
        // discarded.
        if (bytes == null || frame.decode(bytes) == -1) {
            return null;
        }
        return frame;
    }

    public void setSourceObject(byte classGroupCode, byte classCode, byte instanceCode) {
        this.sourceObject = new ObjectCode(classGroupCode, classCode, instanceCode);
    }

    public void setDestObject(ObjectCode destObject) {
        this.destObject = destObject;
    }

    public void setService(byte code) {
        this.service.code = code;
    }

    public void setProperties(FrameProperty[] properties) {
        this.properties = properties;
        // A null array gives count 0, so encode writes an empty property list.
        this.propertyCount = properties == null ? 0 : properties.length;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(0x81);
        // For example, tid 0x1234 gives the bytes 0x12 and 0x34. The masks keep one byte each,
        // also for a negative tid.
        out.write((tid >> 8) & 0xff);
        out.write(tid & 0xff);
        sourceObject.writeTo(out);
        destObject.writeTo(out);
        out.write(service.code);
        // Counts and lengths must fit in one byte, because write(int) keeps only the low eight
        // bits; a length of 300 would go out as 44.
        out.write(propertyCount);
        for (int i = 0; i < propertyCount; i++) {
            FrameProperty prop = properties[i];
            out.write(prop.code);
            // Null data and empty data both encode as length 0 with nothing after it, which is how
            // a request is sent.
            int length = prop.data == null ? 0 : prop.data.length;
            out.write(length);
            if (length > 0) {
                out.write(prop.data, 0, length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Fills this frame from the bytes, which may carry trailing padding after the frame. Returns
     * the number of bytes read, or -1 when the header is wrong or the bytes end inside the frame.
     */
    public int decode(byte[] bytes) {
        // Twelve bytes is the fixed part up to the property count, so shorter input is rejected
        // before any field is read.
        if (bytes.length < 12 || bytes[0] != 0x10 || bytes[1] != (byte) 0x81) {
            return -1;
        }
        // Masking stops bytes of 0x80 and above from sign-extending; 0x12 and 0x34 give 0x1234.
        tid = (short) (((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
        sourceObject = new ObjectCode(bytes[4], bytes[5], bytes[6]);
        destObject = new ObjectCode(bytes[7], bytes[8], bytes[9]);
        service.code = bytes[10];
        // Read unsigned, so counts from 128 to 255 stay positive.
        int count = bytes[11] & 0xff;
        FrameProperty[] props = new FrameProperty[count];
        int pos = 12;
        for (int i = 0; i < count; i++) {
            // Each property needs its code and length bytes. Count 1 with only 13 bytes in all
            // returns -1.
            if (pos + 2 > bytes.length) {
                return -1;
            }
            byte code = bytes[pos];
            int length = bytes[pos + 1] & 0xff;
            pos += 2;
            if (pos + length > bytes.length) {
                return -1;
            }
            byte[] data = new byte[length];
            System.arraycopy(bytes, pos, data, 0, length);
            pos += length;
            props[i] = new FrameProperty(code, data);
        }
        // The properties are stored only once every one has been read. The header fields above
        // were already overwritten, so a -1 result leaves the frame partly changed.
        properties = props;
        propertyCount = count;
        // One property with 2 data bytes gives 12 + 2 + 2 = 16.
        return pos;
    }

    /**
     * The service code of a frame: 0x62 asks for properties, 0x72 answers.
     */
    public static class Service {
        public byte code;
    }

    /**
     * An object on a node: class group, class and instance.
     */
    public static class ObjectCode {
        public byte classGroupCode;
        public byte classCode;
        public byte instanceCode;

        public ObjectCode(byte classGroupCode, byte classCode, byte instanceCode) {
            this.classGroupCode = classGroupCode;
            this.classCode = classCode;
            this.instanceCode = instanceCode;
        }

        void writeTo(ByteArrayOutputStream out) {
            out.write(classGroupCode);
            out.write(classCode);
            out.write(instanceCode);
        }

        /**
         * Six uppercase hex digits, e.g. "013001" or "0EF001".
         */
        @Override
        public String toString() {
            return String.format("%02X%02X%02X", classGroupCode & 0xff, classCode & 0xff, instanceCode & 0xff);
        }
    }

    /**
     * One property: its code and its data. A request carries no data.
     */
    public static class FrameProperty {
        public byte code;
        public byte[] data;

        public FrameProperty(byte code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        private byte[] dataOrNull() {
            // Empty data counts as missing, so callers only need to check for null.
            return (data == null || data.length == 0) ? null : data;
        }

        /**
         * The data as ASCII text up to the first zero byte, without trailing spaces.
         */
        public String getDataString() {
            if (data == null) {
                return null;
            }
            int length = 0;
            // Stops at the first zero byte, or at the array's end if there is none.
            while (length < data.length && data[length] != 0) {
                length++;
            }
            // trim removes spaces and control characters at both ends, not only trailing ones.
            return new String(data, 0, length, Charset.forName("US-ASCII")).trim();
        }

        public byte[] getBaseInfo() {
            return dataOrNull();
        }

        public byte[] getManufactureYear() {
            return dataOrNull();
        }

        public byte[] getVersion() {
            return dataOrNull();
        }

        /**
         * An object list: a count byte, then three bytes for each object.
         */
        public ObjectCode[] getObjectCodes() {
            if (data == null || data.length == 0) {
                return new ObjectCode[0];
            }
            // The declared count is capped by the bytes actually present. Count byte 3 with 7
            // bytes of data gives min(3, 6/3) = 2 objects.
            int count = Math.min(data[0] & 0xff, (data.length - 1) / 3);
            ObjectCode[] codes = new ObjectCode[count];
            for (int i = 0; i < count; i++) {
                // Object i takes bytes 1+3i to 3+3i, after the leading count byte.
                codes[i] = new ObjectCode(data[1 + i * 3], data[2 + i * 3], data[3 + i * 3]);
            }
            return codes;
        }
    }
}
