/*
 * Stand-in for the activation part of the license-box runtime's Java API, which this machine does
 * not have. A box mask of 127 and above marks an activation license (see CodeMeter).
 */
package com.solvalor.cm;

public class CodeMeterAct {
    public static class CMACTREQUEST {
        public byte[] licensorData;
        public int productSubType;
    }

    public static class CMACTFILEINFO {
        public int boxMask;
        public long serialNumber;
    }

    private static final int ACTIVATION_MASK = 127;

    /** The activation request of the handle's activation license. */
    public byte[] cmActLicenseControl(long handle, long ctrl, CMACTREQUEST request) {
        CodeMeter.Box box = CodeMeter.box(handle);
        if (null == box) {
            return null;
        }
        if (box.mask < ACTIVATION_MASK) {
            CodeMeter.error(CodeMeter.ERROR_NOT_ACTIVATION);
            return null;
        }
        CodeMeter.error(0);
        return (box.line() + "\nLicensorData=" + new String(request.licensorData)
                + "\nProductSubType=" + request.productSubType + "\n").getBytes();
    }

    /** Imports an activation update. */
    public boolean cmActLicenseControl(long handle, long ctrl, byte[] update) {
        return null != activated(handle, update);
    }

    /** Tells which activation license an update is for. */
    public boolean cmActLicenseControl(long handle, long ctrl, byte[] update, CMACTFILEINFO info) {
        CodeMeter.Box box = activated(handle, update);
        if (null == box) {
            return false;
        }
        info.boxMask = box.mask;
        info.serialNumber = box.serial;
        return true;
    }

    private static CodeMeter.Box activated(long handle, byte[] update) {
        if (!CodeMeter.isOpen(handle)) {
            return null;
        }
        CodeMeter.Box box = CodeMeter.namedBox(new String(update));
        if (null == box || box.mask < ACTIVATION_MASK) {
            CodeMeter.error(CodeMeter.ERROR_NOT_ACTIVATION);
            return null;
        }
        CodeMeter.error(0);
        return box;
    }
}
