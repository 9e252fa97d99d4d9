/*
 * Reads fields out of a device frame held as hex text, two characters per byte, so byte n sits at
 * characters 2n and 2n+1. Most methods take one byte and return its text, its base-16 value, a bit
 * test, or a length chosen from byte 13. logFrame writes the same bytes with labels to Logger when
 * debug logging is on. Every read uses substring, so a frame too short for the byte asked for
 * throws StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
 */
package aircon.frame;

import java.util.ArrayList;

import smartlink.appliance.Logger;

public abstract class FrameParser {
    private static final Class logTag = FrameParser.class.getClass();

    /**
     * Byte 13 "01" gives 15; anything else, including "02", gives 18.
     */
    public static int getAltLength(String hex) {
        String byte13Hex = readByte(hex, 13);
        if ("01".equals(byte13Hex)) {
            return 15;
        }
        return 18;
    }

    public static int getCommandType(String hex) {
        return Integer.parseInt(readByte(hex, 4), 16);
    }

    public static int getDefaultLength(String hex) {
        return 32;
    }

    /**
     * Byte 13 "02" gives 30 and anything else gives 32; getOffsetLength below applies the same
     * test to give 14 or 18.
     */
    public static int getFrameLength(String hex) {
        String byte13Hex = readByte(hex, 13);
        if ("02".equals(byte13Hex)) {
            return 30;
        }
        return 32;
    }

    public static int getOffsetLength(String hex) {
        String byte13Hex = readByte(hex, 13);
        if ("02".equals(byte13Hex)) {
            return 14;
        }
        return 18;
    }

    /**
     * Byte 29 in base 16, so "1f" gives 31.
     */
    public static int getStatusByte(String hex) {
        String byte29Hex = readByte(hex, 29);
        return Integer.parseInt(byte29Hex, 16);
    }

    /**
     * Returns 1 only for a frame of at least 64 characters (32 bytes) whose byte 5 is "01"; a
     * shorter frame returns 0 without reading byte 5.
     */
    public static int hasExtendedData(String hex) {
        return (hex.length() < 64 || !hex.substring(10, 12).equals("01")) ? 0 : 1;
    }

    /**
     * Tests mask 0x02 of byte 8; the hasBit methods below test 0x04, 0x10, 0x20 and 0x80 of the
     * same byte, while isBit5Set and hasBit7Byte7 read byte 7.
     */
    public static boolean isBit1Set(String hex) {
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 2) != 0;
    }

    public static boolean isBit5Set(String hex) {
        String byte7Hex = readByte(hex, 7);
        return (Integer.parseInt(byte7Hex, 16) & 32) != 0;
    }

    /**
     * Unlike getCommandType, this parses byte 4 in base 10, so "17" and above return false and
     * "0a" throws; below 17, byte 6 must be "41".
     */
    public static boolean isStatusFrame(String str) {
        if (Integer.parseInt(getCommandCode(str)) >= 17) {
            return false;
        }
        return str.substring(12, 14).equals("41");
    }

    public static String getCommandCode(String str) {
        return readByte(str, 4);
    }

    // Two hex characters of the byte at the given index
    private static String readByte(String hex, int byteIndex) {
        int startIndex = byteIndex * 2;
        int endIndex = startIndex + 2;
        return hex.substring(startIndex, endIndex);
    }

    public static String getByte10(String hex) {
        return readByte(hex, 10);
    }

    public static String getByte11(String hex) {
        return readByte(hex, 11);
    }

    public static String getByte12(String hex) {
        return readByte(hex, 12);
    }

    public static boolean hasBit2(String hex) {
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 4) != 0;
    }

    public static boolean hasBit4(String hex) {
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 16) != 0;
    }

    public static boolean hasBit5(String hex) {
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 32) != 0;
    }

    public static boolean hasBit7(String hex) {
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 128) != 0;
    }

    public static boolean hasBit7Byte7(String hex) {
        String byte7Hex = readByte(hex, 7);
        return (Integer.parseInt(byte7Hex, 16) & 128) != 0;
    }

    /**
     * Needs bit 0x01 plus at least one of 0x02 and 0x04, so 0x03 and 0x05 pass while 0x01 and 0x06
     * fail.
     */
    public static boolean hasCombinedFlags(String hex) {
        String byte8Hex = readByte(hex, 8);
        int value = Integer.parseInt(byte8Hex, 16);
        return (value & 1) != 0 && (value & 6) != 0;
    }

    /**
     * Types up to 23 (0x17) use the combined test; later types need only bit 0x01 of byte 8.
     */
    public static boolean hasLegacyFlag(String hex) {
        if (getCommandType(hex) <= 23) {
            return hasCombinedFlags(hex);
        }
        String byte8Hex = readByte(hex, 8);
        return (Integer.parseInt(byte8Hex, 16) & 1) != 0;
    }

    /**
     * Byte 30 bit 0x01, which needs a frame of at least 62 characters.
     */
    public static boolean hasOptionFlag(String hex) {
        String byte30Hex = readByte(hex, 30);
        return (Integer.parseInt(byte30Hex, 16) & 1) != 0;
    }

    /**
     * Does nothing unless Logger.debugEnabled is set and the frame is non-empty. It logs byte 4
     * with the label from describeModel, byte 6 with one of two labels for 65 and 66 (or an empty
     * label otherwise), each listed mask of byte 8, and then later bytes as hex. Each byte is
     * still parsed, so non-hex text throws.
     */
    public static void logFrame(String frame) {
        String str = "";
        if (!Logger.debugEnabled) {
            return;
        }
        if (!frame.isEmpty()) {
            String byteHex = readByte(frame, 4);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:5byte目(0x" + byteHex + ")");
            }
            int byteValue = Integer.parseInt(byteHex, 16);
            String modelName = describeModel(byteValue);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, modelName);
            }
            String byte7Hex = readByte(frame, 6);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:7byte目(0x" + byte7Hex + ")");
            }
            int byte7Value = Integer.parseInt(byte7Hex, 16);
            String seasonInfo = "";
            switch (byte7Value) {
                case 65:
                    seasonInfo = "あり";
                    break;
                case 66:
                    seasonInfo = "なし";
                    break;
            }
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "見張り機能：" + seasonInfo);
            }
            // Each mask in this list is tested against byte 8 and logged as present or absent,
            // with the label the switch picks.
            ArrayList<Integer> flagList = new ArrayList<>();
            flagList.add(1);
            flagList.add(16);
            flagList.add(32);
            flagList.add(64);
            String byte9Hex = readByte(frame, 8);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:9byte目(0x" + byte9Hex + ")");
            }
            int byte9Value = Integer.parseInt(byte9Hex, 16);
            for (int flag : flagList) {
                switch (flag) {
                    case 1:
                        str = "AIOT対応：";
                        break;
                    case 2:
                        str = "ココロエア（地域）対応：";
                        break;
                    case 4:
                        str = "ココロエア（学習）対応：";
                        break;
                    case 16:
                        str = "0.5度刻み対応：";
                        break;
                    case 32:
                        str = "やさしさ対応：";
                        break;
                    case 64:
                        str = "スピード対応：";
                        break;
                }

                String flagText = (byte9Value & flag) != 0 ? "あり" : "なし";
                if (Logger.debugEnabled) {
                    Logger.debug(logTag, str + flagText);
                }
            }
            String byte10Hex = readByte(frame, 8);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:10byte目(0x" + byte10Hex + ")");
            }
            Integer.parseInt(byte10Hex, 16);
            String byte30Hex = readByte(frame, 29);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:30byte目(0x" + byte30Hex + ")");
            }
            Integer.parseInt(byte30Hex, 16);
            String byte31Hex = readByte(frame, 30);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:31byte目(0x" + byte31Hex + ")");
            }
            Integer.parseInt(byte31Hex, 16);
            String byte32Hex = readByte(frame, 30);
            if (Logger.debugEnabled) {
                Logger.debug(logTag, "0xF0:32byte目(0x" + byte32Hex + ")");
            }
            Integer.parseInt(byte32Hex, 16);
        }
    }

    /**
     * Ids 20 to 24 (0x14 to 0x18) have fixed labels; any other id gets the unknown label with its
     * hex value, so 25 shows 0x19.
     */
    private static String describeModel(int modelId) {
        String description = "不明(0x" + Integer.toHexString(modelId) + ")";
        switch (modelId) {
            case 20:
                return "14冷モデル";
            case 21:
                return "15冷モデル";
            case 22:
                return "16冷モデル";
            case 23:
                return "17冷モデル";
            case 24:
                return "18冷モデル";
        }
        return description;
    }
}
