/*
 * Builds the byte frames for an RFID reader's commands and returns them to the caller, which sends
 * them. Every frame starts with 0x0A and ends with 0x0B. The second byte selects the command. The
 * byte before the 0x0B is a checksum: the low 8 bits of the sum of all earlier bytes. The four
 * fixed frames carry a hard-coded checksum. The variable frames take hex strings, convert them
 * with StringUtils.parseHexStrToHex, write each field after a one-byte length prefix, and then
 * compute the checksum. Any variable builder returns null when a required string is null or empty.
 */
package com.velleto.utils;

import android.text.TextUtils;

/**
 * RFID指令工具类
 */
public class RFIDCmdUtils {
    /**
     * 获取开始搜索卡的指令
     */
    public static byte[] getCmdsOnSearchTag() {
        // Fixed six-byte frame with a one-byte zero payload. Its checksum 0x25 is 0x0A + 0x1A +
        // 0x01 + 0x00 = 10 + 26 + 1 = 37.
        byte[] cmds = new byte[6];
        cmds[0] = 0x0A;
        cmds[1] = 0x1A;
        cmds[2] = 0x01;
        cmds[3] = 0x00;
        cmds[4] = 0x25;
        cmds[5] = 0x0B;
        return cmds;
    }

    /**
     * Same layout as the search frame with command 0x19. The checksum is 10 + 25 + 1 = 36 = 0x24.
     */
    public static byte[] getCmdsOnClose() {
        byte[] cmds = new byte[6];
        cmds[0] = 0x0A;
        cmds[1] = 0x19;
        cmds[2] = 0x01;
        cmds[3] = 0x00;
        cmds[4] = 0x24;
        cmds[5] = 0x0B;
        return cmds;
    }

    /**
     * Layout is 0x0A, 0x1D, length, EPC length, EPC, password length, password, checksum, 0x0B.
     * For example, a 12-byte uid and a 4-byte password give a 23-byte frame: the password length
     * goes at index 16, the password at 17–20, the checksum at 21 and 0x0B at 22.
     */
    public static byte[] getCmdsOnDeleteAccessPwd(String uid, String accessPwd) {
        byte[] cmds = null;
        // TextUtils.isEmpty treats both null and "" as empty. In either case no frame is built and
        // null is returned, so callers must check the result.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessPwd)) {
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] accessPwds = StringUtils.parseHexStrToHex(accessPwd);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 +   //password len
                    accessPwds.length + //password
                    1 +      //crc
                    1    //命令结尾
            ];

            cmds[0] = 0x0A;
            cmds[1] = 0x1D;
            // The length byte counts the payload between itself and the checksum: 1 + 12 + 1 + 4 =
            // 18 in the example above. The cast keeps only the low 8 bits, so a payload over 255
            // bytes gives a wrong length.
            cmds[2] = (byte) (1 + uids.length + 1 + accessPwds.length);
            cmds[3] = (byte) uids.length;
            cmds[cmds.length - 1] = 0x00;
            cmds[cmds.length - 2] = 0x00;

            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) accessPwds.length;
            for (int i = 0; i < accessPwds.length; i++) {
                cmds[5 + uids.length + i] = accessPwds[i];
            }
            // When the sum runs, the checksum and end slots still hold zero, so only the header
            // and payload are summed. Bytes above 0x7F add as negative numbers. This does not
            // change the result modulo 256.
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            // Because the cast keeps the low 8 bits, a negative remainder still gives the right
            // value. A sum of -10 gives 0xF6, the same as an unsigned sum of 246.
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Unlike the other EPC frames, this one has no separate EPC-length byte. The length byte at
     * index 2 is the EPC length itself, and the EPC starts at index 3.
     */
    public static byte[] getCmdsOnDeleteKillPwd(String uid) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid)) {
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    uids.length +   //EPC
                    1 +      //crc
                    1    //命令结尾
            ];

            cmds[0] = 0x0A;
            cmds[1] = 0x1F;
            // The length byte equals the uid byte count only. No other payload follows the EPC
            // here.
            cmds[2] = (byte) (uids.length);
            cmds[cmds.length - 1] = 0x00;
            cmds[cmds.length - 2] = 0x00;

            for (int i = 0; i < uids.length; i++) {
                cmds[3 + i] = uids[i];
            }
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Erase shares the read frame layout through getCmdsOnOperate, with command byte 0x22.
     */
    public static byte[] getCmdsOnErase(String uid, int startBlock, int blockCount, String accessPwd) {
        return getCmdsOnOperate(uid, startBlock, blockCount, accessPwd, 0x22);
    }

    /**
     * Command 0x24 carries the EPC and the kill password, each with a one-byte length prefix, laid
     * out the same way as the delete-access-password frame.
     */
    public static byte[] getCmdsOnKillTag(String uid, String killPwd) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(killPwd)) {
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] killPwds = StringUtils.parseHexStrToHex(killPwd);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 + killPwds.length +   //Kill 密码
                    1 +      //crc
                    1    //命令结尾
            ];
            cmds[0] = 0x0A;
            cmds[1] = 0x24;
            // Payload is the EPC-length byte, the EPC, the password-length byte and the password.
            cmds[2] = (byte) (1 + uids.length + 1 + killPwds.length);
            cmds[cmds.length - 2] = 0x00;
            cmds[cmds.length - 1] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) killPwds.length;
            for (int i = 0; i < killPwds.length; i++) {
                cmds[5 + uids.length + i] = killPwds[i];
            }
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Adds a one-byte mask after the access password, so the length byte counts one more byte than
     * in the password-only frames.
     */
    public static byte[] getCmdsOnLockTag(String uid, String accessPwd, int mask) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessPwd)) {
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] accessPwds = StringUtils.parseHexStrToHex(accessPwd);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +    //EPC
                    1 +   //accesspwd len
                    accessPwds.length +  //pwd
                    1 +   //mask
                    1 +      //crc
                    1    //命令结尾
            ];
            cmds[0] = 0x0A;
            cmds[1] = 0x23;
            // The trailing + 1 is the mask byte. It has no length prefix of its own.
            cmds[2] = (byte) (1 + uids.length + 1 + accessPwds.length + 1);
            cmds[cmds.length - 2] = 0x00;
            cmds[cmds.length - 1] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) accessPwds.length;
            for (int i = 0; i < accessPwds.length; i++) {
                cmds[5 + uids.length + i] = accessPwds[i];
            }
            // The mask goes just before the checksum slot, at length - 3. It must be written
            // before the sum is taken so that it is included. The cast keeps only the low 8 bits
            // of the int.
            cmds[cmds.length - 3] = (byte) mask;
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Fixed frame with command 0x18. The checksum is 10 + 24 + 1 = 35 = 0x23.
     */
    public static byte[] getCmdsOnOpen() {
        byte[] cmds = new byte[6];
        cmds[0] = 0x0A;
        cmds[1] = 0x18;
        cmds[2] = 0x01;
        cmds[3] = 0x00;
        cmds[4] = 0x23;
        cmds[5] = 0x0B;
        return cmds;
    }

    /**
     * Read uses the shared layout with command byte 0x20.
     */
    public static byte[] getCmdsOnRead(String uid, int startBlock, int blockCount, String accessPwd) {
        return getCmdsOnOperate(uid, startBlock, blockCount, accessPwd, 0x20);
    }

    /**
     * Three fields follow the EPC, and each has a one-byte length prefix. The current access
     * password is written before the new password, which ends just before the checksum.
     */
    public static byte[] getCmdsOnSetAccessPwd(String uid, String accessPwd, String newPassword) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessPwd) && !TextUtils.isEmpty(newPassword)) {
            byte[] newPasswords = StringUtils.parseHexStrToHex(newPassword);
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] accessPwds = StringUtils.parseHexStrToHex(accessPwd);

            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 +   //new pwd len
                    newPasswords.length +   //new pwd
                    1 +   //access pwd len
                    accessPwds.length +   //access pwd
                    1 +      //crc
                    1    //命令结尾
            ];
            cmds[0] = 0x0A;
            cmds[1] = 0x1C;
            // Counts the EPC, access-password and new-password fields, plus their three length
            // bytes.
            cmds[2] = (byte) (1 + uids.length + 1 + accessPwds.length + 1 + newPasswords.length);
            cmds[cmds.length - 1] = 0x00;
            cmds[cmds.length - 2] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            // The access password follows the EPC directly. Its length byte sits at 4 + uid
            // length.
            cmds[4 + uids.length] = (byte) accessPwds.length;
            for (int i = 0; i < accessPwds.length; i++) {
                cmds[5 + uids.length + i] = accessPwds[i];
            }
            // The new password's length byte follows the access password. The new password then
            // starts one byte later, at 6 + uid length + access-password length.
            cmds[5 + uids.length + accessPwds.length] = (byte) newPasswords.length;
            for (int i = 0; i < newPasswords.length; i++) {
                cmds[6 + uids.length + accessPwds.length + i] = newPasswords[i];
            }
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Command 0x1E uses the same EPC-then-password layout as the kill and delete-access-password
     * frames, here with the new kill password.
     */
    public static byte[] getCmdsOnSetKillPwd(String uid, String killPwd) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(killPwd)) {
            byte[] killPwds = StringUtils.parseHexStrToHex(killPwd);
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 +   //kill pwd len
                    killPwds.length +   //kill pwd
                    1 +      //crc
                    1    //命令结尾
            ];
            cmds[0] = 0x0A;
            cmds[1] = 0x1E;
            cmds[2] = (byte) (1 + uids.length + 1 + killPwds.length);
            cmds[cmds.length - 1] = 0x00;
            cmds[cmds.length - 2] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) killPwds.length;
            for (int i = 0; i < killPwds.length; i++) {
                cmds[5 + uids.length + i] = killPwds[i];
            }
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * Fixed frame with command 0x1B. The checksum is 10 + 27 + 1 = 38 = 0x26.
     */
    public static byte[] getCmdOnStopSearchTag() {
        byte[] cmds = new byte[6];
        cmds[0] = 0x0A;
        cmds[1] = 0x1B;
        cmds[2] = 0x01;
        cmds[3] = 0x00;
        cmds[4] = 0x26;
        cmds[5] = 0x0B;
        return cmds;
    }

    /**
     * Frame with command 0x21: EPC, start block, data and access password, each after its own
     * one-byte length prefix. The data string sets the data length here; there is no block-count
     * byte.
     */
    public static byte[] getCmdsOnWrite(String uid, int startBlock, String newData, String accessPwd) {
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessPwd) && !TextUtils.isEmpty(newData)) {
            // The start block is sent as the bytes of its hex-string form, converted by
            // parseHexStrToHex. Its byte count is written as a length prefix, so the reader does
            // not rely on a fixed width.
            byte[] startBlocks = StringUtils.parseHexStrToHex(Integer.toHexString(startBlock));
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] newDatas = StringUtils.parseHexStrToHex(newData);
            byte[] accessPwds = StringUtils.parseHexStrToHex(accessPwd);

            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 +   //starting block len
                    startBlocks.length +   //starting block
                    1 +   //len
                    newDatas.length +   //newData
                    1 +   //accesspwd len
                    accessPwds.length +   //access pwd
                    1 +      //crc
                    1    //命令结尾
            ];

            cmds[0] = 0x0A;
            cmds[1] = 0x21;
            // Four length-prefix bytes plus the four fields make up the payload counted here.
            cmds[2] = (byte) (1 + uids.length + 1 + startBlocks.length + 1 + newDatas.length + 1 + accessPwds.length);
            cmds[cmds.length - 2] = 0x00;
            cmds[cmds.length - 1] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) startBlocks.length;
            for (int i = 0; i < startBlocks.length; i++) {
                cmds[5 + uids.length + i] = startBlocks[i];
            }
            cmds[5 + uids.length + startBlocks.length] = (byte) newDatas.length;
            for (int i = 0; i < newDatas.length; i++) {
                cmds[6 + uids.length + startBlocks.length + i] = newDatas[i];
            }
            // Each offset adds one for every length-prefix byte written so far. The
            // access-password prefix comes after three fields, so its base offset is 6.
            cmds[6 + uids.length + startBlocks.length + newDatas.length] = (byte) accessPwds.length;
            for (int i = 0; i < accessPwds.length; i++) {
                cmds[7 + uids.length + startBlocks.length + newDatas.length + i] = accessPwds[i];
            }
            int sum = 0;
            for (byte cmd : cmds) {
                sum += cmd;
            }
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }

    /**
     * 基本操作指令
     */
    private static byte[] getCmdsOnOperate(String uid, int startBlock, int blockCount, String accessPwd, int cmd) {
        // Shared builder for read (0x20) and erase (0x22). The command byte is the only difference
        // between the two frames.
        byte[] cmds = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessPwd)) {
            // Converted the same way as in getCmdsOnWrite, so the start-block field has a length
            // prefix and variable width.
            byte[] startBlocks = StringUtils.parseHexStrToHex(Integer.toHexString(startBlock));
            byte[] uids = StringUtils.parseHexStrToHex(uid);
            byte[] accessPwds = StringUtils.parseHexStrToHex(accessPwd);
            cmds = new byte[1 +   //命令开头
                    1 +   //cmd
                    1 +   //length
                    1 +   //EPC len
                    uids.length +   //EPC
                    1 +   //starting block len
                    startBlocks.length +   //starting block
                    1 +   //len
                    1 +   //accesspwd len
                    accessPwds.length +  //pwd
                    1 +      //crc
                    1    //命令结尾
            ];
            cmds[0] = 0x0A;
            cmds[1] = (byte) cmd;
            // The two bare 1s are the block-count byte and the access-password length byte. Only
            // the access password adds a variable length after the start block.
            cmds[2] = (byte) (1 + uids.length + 1 + startBlocks.length + 1 + 1 + accessPwds.length);
            cmds[cmds.length - 2] = 0x00;
            cmds[cmds.length - 1] = 0x00;

            cmds[3] = (byte) uids.length;
            for (int i = 0; i < uids.length; i++) {
                cmds[4 + i] = uids[i];
            }
            cmds[4 + uids.length] = (byte) startBlocks.length;
            for (int i = 0; i < startBlocks.length; i++) {
                cmds[5 + uids.length + i] = startBlocks[i];
            }
            // The block count is one raw byte with no length prefix; the cast keeps only its low 8
            // bits. The access-password length follows at the next index.
            cmds[5 + uids.length + startBlocks.length] = (byte) blockCount;
            cmds[6 + uids.length + startBlocks.length] = (byte) accessPwds.length;
            for (int i = 0; i < accessPwds.length; i++) {
                cmds[7 + uids.length + startBlocks.length + i] = accessPwds[i];
            }
            int sum = 0;
            for (byte cmd1 : cmds) {
                sum += cmd1;
            }
            // The result is the same modulo-256 sum as in the other builders. The loop variable is
            // named cmd1 because the parameter already uses the name cmd.
            cmds[cmds.length - 2] = (byte) (sum % 256);
            cmds[cmds.length - 1] = 0x0B;
        }
        return cmds;
    }



}
