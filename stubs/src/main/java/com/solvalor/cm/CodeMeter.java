/*
 * Stand-in for the Java API of the license-box runtime, which this machine does not have.
 * What is plugged in is read from the data file named by the environment variable
 * CODEMETER_STANDIN, anew at each call; without that file no runtime is running.
 */
package com.solvalor.cm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeMeter {
    public static class CMBOXINFO {
        public short boxMask;
        public long serialNumber;
    }

    public static class CMACCESS {
        public long ctrl, firmCode, productCode;
        public CMBOXINFO cmBoxInfo = new CMBOXINFO();
    }

    public static class CMBOXENTRY {
        public String firmItemText;
    }

    static final int ERROR_NOT_RUNNING = 101, ERROR_INVALID_HANDLE = 102, ERROR_NO_BOX = 103,
            ERROR_FILE = 104, ERROR_WRONG_BOX = 106, ERROR_NOT_ACTIVATION = 107, ERROR_NOT_SUPPORTED = 305;
    private static final long ACCESS_ACTIVATION = 0x80000L;
    private static final Pattern BOX_LINE = Pattern.compile("(?m)^Box=(\\d+)-(\\d+)\\s*$");

    /** A plugged-in box; an update names it by its line "Box=mask-serial". */
    static final class Box {
        final int mask;
        final long serial;
        final String name;

        Box(int mask, long serial, String name) {
            this.mask = mask;
            this.serial = serial;
            this.name = name;
        }

        String line() {
            return "Box=" + mask + "-" + serial;
        }
    }

    private static int lastError = 0;
    /** The open handles and their boxes; an activation handle has none. */
    private static final Map<Long, Box> handles = new HashMap<>();
    private static long nextHandle = 1;

    /** The fields of the data file's lines that start with the keyword; null while no runtime runs. */
    static List<String[]> read(String keyword, int fields) {
        String name = System.getenv("CODEMETER_STANDIN");
        if (null == name || !new File(name).isFile()) {
            return null;
        }
        List<String[]> found = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(name))) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+", fields);
                if (words[0].equals(keyword)) {
                    found.add(words);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return found;
    }

    private static List<Box> boxes() {
        List<String[]> lines = read("box", 4);
        if (null == lines) {
            return null;
        }
        List<Box> boxes = new ArrayList<>();
        for (String[] box : lines) {
            boxes.add(new Box(Integer.parseInt(box[1]), Long.parseLong(box[2]), box.length > 3 ? box[3] : ""));
        }
        return boxes;
    }

    /** The box that an update names by its line "Box=mask-serial", or null. */
    static Box namedBox(String update) {
        Matcher matcher = BOX_LINE.matcher(update);
        return matcher.find() ? new Box(Integer.parseInt(matcher.group(1)), Long.parseLong(matcher.group(2)), "") : null;
    }

    static boolean error(int code) {
        lastError = code;
        return 0 == code;
    }

    static boolean isOpen(long handle) {
        return handles.containsKey(handle) || error(ERROR_INVALID_HANDLE);
    }

    /** The box of a local handle, or null with an error. */
    static Box box(long handle) {
        Box box = handles.get(handle);
        if (null == box) {
            error(ERROR_INVALID_HANDLE);
        }
        return box;
    }

    public static long cmGetVersion(int flags) {
        List<String[]> version = read("version", 4);
        if (null == version || version.isEmpty()) {
            return 0;
        }
        String[] fields = version.get(0);
        return (Long.parseLong(fields[1]) << 24) | (Long.parseLong(fields[2]) << 16) | Long.parseLong(fields[3]);
    }

    public static long cmAccess(int flags, CMACCESS access) {
        List<Box> boxes = boxes();
        if (null == boxes) {
            error(ERROR_NOT_RUNNING);
            return 0;
        }
        Box found = null;
        if (0 == (access.ctrl & ACCESS_ACTIVATION)) {
            for (Box box : boxes) {
                if (0 == access.cmBoxInfo.serialNumber
                        || ((short) box.mask == access.cmBoxInfo.boxMask && box.serial == access.cmBoxInfo.serialNumber)) {
                    found = box;
                    break;
                }
            }
            if (null == found) {
                error(ERROR_NO_BOX);
                return 0;
            }
        }
        handles.put(nextHandle, found);
        error(0);
        return nextHandle++;
    }

    public static boolean cmRelease(long handle) {
        if (!isOpen(handle)) {
            return false;
        }
        handles.remove(handle);
        return error(0);
    }

    public static int cmGetBoxes(long handle, int flags, CMBOXINFO[] infos) {
        if (!isOpen(handle)) {
            return 0;
        }
        List<Box> boxes = boxes();
        if (null == boxes || boxes.isEmpty()) {
            error(null == boxes ? ERROR_NOT_RUNNING : ERROR_NO_BOX);
            return 0;
        }
        int count = null == infos ? boxes.size() : Math.min(infos.length, boxes.size());
        for (int i = 0; null != infos && i < count; i++) {
            infos[i] = new CMBOXINFO();
            infos[i].boxMask = (short) boxes.get(i).mask;
            infos[i].serialNumber = boxes.get(i).serial;
        }
        error(0);
        return count;
    }

    public static boolean cmGetInfo(long handle, long flags, CMBOXENTRY entry) {
        Box box = box(handle);
        if (null == box) {
            return false;
        }
        entry.firmItemText = box.name;
        return error(0);
    }

    private static String remoteContext(long handle, long[] firmCodes) {
        Box box = box(handle);
        if (null == box) {
            return null;
        }
        StringBuilder context = new StringBuilder(box.line()).append('\n');
        for (long firmCode : firmCodes) {
            context.append("FirmCode=").append(firmCode).append('\n');
        }
        error(0);
        return context.toString();
    }

    public static int cmGetRemoteContextBuffer(long handle, int flags, long[] firmCodes, StringBuffer buffer) {
        String context = remoteContext(handle, firmCodes);
        if (null == context) {
            return 0;
        }
        buffer.append(context);
        return context.length();
    }

    public static int cmGetRemoteContext(String file, int flags, long handle, long[] firmCodes) {
        String context = remoteContext(handle, firmCodes);
        try {
            if (null != context) {
                Files.write(Paths.get(file), context.getBytes());
                return 1;
            }
        } catch (IOException | RuntimeException e) {
            error(ERROR_FILE);
        }
        return 0;
    }

    public static boolean cmSetRemoteUpdateBuffer(long handle, int flags, String update) {
        Box box = box(handle);
        return null != box && error(Arrays.asList(update.split("\r?\n")).contains(box.line()) ? 0 : ERROR_WRONG_BOX);
    }

    public static int cmSetRemoteUpdate(String file, long handle) {
        try {
            return cmSetRemoteUpdateBuffer(handle, 0, new String(Files.readAllBytes(Paths.get(file)))) ? 1 : 0;
        } catch (IOException | RuntimeException e) {
            error(ERROR_FILE);
            return 0;
        }
    }

    public static void cmSetLastErrorCode(int code) {
        lastError = code;
    }

    public static int cmGetLastErrorCode() {
        return lastError;
    }

    public static String cmGetLastErrorText() {
        switch (lastError) {
            case 0: return "No error.";
            case ERROR_NOT_RUNNING: return "The runtime is not running.";
            case ERROR_INVALID_HANDLE: return "The handle is not open.";
            case ERROR_NO_BOX: return "The box is not plugged in.";
            case ERROR_FILE: return "The file cannot be read or written.";
            case ERROR_WRONG_BOX: return "The update is not meant for this box.";
            case ERROR_NOT_ACTIVATION: return "This is no activation license.";
            case ERROR_NOT_SUPPORTED: return "Function not supported.";
            default: return "Error " + lastError + ".";
        }
    }
}
