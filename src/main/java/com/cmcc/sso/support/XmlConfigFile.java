/*
 * Persists a string map as one XML file that several processes may share. readValue and writeValue
 * load the whole file through readMap, and writeValue rewrites all of it through writeMap. Each of
 * the two low-level methods takes an exclusive FileChannel lock with retries and releases it when
 * done, so the lock is held separately for the read and for the write. Class-level synchronization
 * serializes callers inside the process.
 */
package com.cmcc.sso.support;

import android.text.TextUtils;
import android.util.Xml;

import com.cmcc.proxy.ErrorMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 以XML文件保存键值对，读写时通过文件锁在多个进程之间同步。第一层为根节点map，第二层<br>
 * 节点的tag为"TAG"加key的hash值，文本内容为{"key":"","value":""}，key和value均经编码
 */
public final class XmlConfigFile {
    private static final String MAP_TAG = "map";
    /**
     * Highest number of attempts any lock wait has needed so far, shared by reads and writes. A
     * wait is logged only when it sets a new high, so the first successful lock logs "200MS" once.
     */
    private static long lastWaitCount = 0;

    /**
     * Returns null for an empty key or the root tag name without reading the file. Any exception
     * or error escaping readMap, or a file with no entries, resets the file through clearFile to
     * an empty root element.
     */
    public static synchronized String readValue(String xmlPath, String key) {
        if (TextUtils.isEmpty(key) || key.equals(MAP_TAG))
            return null;

        String str = null;
        Map<String, String> map;
        try {
            map = readMap(xmlPath);
        } catch (Exception e) {
            e.printStackTrace();
            clearFile(xmlPath);
            return str;
        } catch (Throwable e) {
            clearFile(xmlPath);
            return str;
        }

        if (map.size() <= 0) {
            clearFile(xmlPath);
        } else if (map.containsKey(key)) {
            str = map.get(key);
        }
        return str;
    }

    /**
     * 清空文件内容, 仅保留根<map>标签
     */
    public static final synchronized void clearFile(String xmlPath) {
        writeMap(xmlPath, new HashMap<String, String>());
    }

    /**
     * Read-modify-write of the whole file. readMap returns only the entries it parsed before any
     * failure, or an empty map on lock timeout, and whatever it returns is rewritten with this key
     * added. A null value makes the serialization in writeMap throw, so false is returned.
     */
    public static synchronized boolean writeValue(String xmlPath, String key, String value) {
        SsoLog.debug("writeXml key " + key);
        Map<String, String> map;

        try {
            map = readMap(xmlPath);
        } catch (Exception e) {
            e.printStackTrace();
            map = new HashMap<String, String>();
        }

        map.put(key, value);
        return writeMap(xmlPath, map);
    }

    private static synchronized boolean writeMap(String xmlPath, Map<String, String> map) {
        SsoLog.debug("excuteWrite size " + map.size());
        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel = null;
        FileLock fileLock = null;
        FileWriter fileWriter = null;

        try {
            File file = new File(xmlPath);
            if (!file.exists())
                file.createNewFile();

            randomAccessFile = new RandomAccessFile(file, "rw");
            fileChannel = randomAccessFile.getChannel();
            // Makes up to 21 tryLock attempts (i from 0 to 20) with a 200 ms sleep after each
            // miss, about 4.2 s in all, before returning false. tryLock returns null when another
            // process holds the lock and throws OverlappingFileLockException when this process
            // already does; both cases lead to the sleep.
            for (int i = 0; ; i++) {
                if (i > 20) {
                    SsoLog.error("file is using by other process");
                    ErrorMessages.close(fileWriter);
                    ErrorMessages.close(fileLock);
                    ErrorMessages.close(fileChannel);
                    ErrorMessages.close(randomAccessFile);
                    return false;
                }

                try {
                    fileLock = fileChannel.tryLock();
                    if (fileLock == null)
                        throw new IOException("file is locked by another process");
                    // Example: a lock taken on the third attempt (i = 2) logs "wait lock for
                    // 600MS" only if no earlier wait reached 3 attempts.
                    if (i + 1 > lastWaitCount) {
                        lastWaitCount = i + 1;
                        SsoLog.info("wait lock for " + (i + 1) * 200 + "MS");
                    }

                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Written out only once the whole map is serialized, so a failure keeps the file
            StringWriter xml = new StringWriter();
            try {
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                serializer.setOutput(xml);
                serializer.startDocument("utf-8", true);
                serializer.startTag(null, MAP_TAG);
                // Each entry becomes its own element whose text is a JSON object holding the
                // Base64 of the key and value bytes in the platform charset. Empty keys are
                // dropped. readMap ignores the element name and goes by the JSON alone.
                for (String key : map.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", Base64Util.encode(key.getBytes()));
                        obj.put("value", Base64Util.encode(map.get(key).getBytes()));
                        String tag = "TAG" + HashUtils.hash(key);
                        serializer.startTag(null, tag);
                        serializer.text(obj.toString());
                        serializer.endTag(null, tag);
                    }
                }

                serializer.endTag(null, MAP_TAG);
                // If endDocument throws, the lock is released and endDocument is tried once more.
                // A second failure lands in the catch below and returns false.
                try {
                    serializer.endDocument();
                } catch (Exception e) {
                    SsoLog.warn("file lock is released mannally for xml parser");
                    fileLock.release();
                    serializer.endDocument();
                }

                serializer.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // FileWriter truncates the file and writes the full text while the channel lock is
            // still held. The finally closes the writer before it releases the lock.
            fileWriter = new FileWriter(file);
            fileWriter.write(xml.toString());
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            ErrorMessages.close(fileWriter);
            ErrorMessages.close(fileLock);
            ErrorMessages.close(fileChannel);
            ErrorMessages.close(randomAccessFile);
        }
        return true;
    }

    /**
     * A missing file is created empty and yields an empty map, and so does a lock timeout. A parse
     * or JSON error ends the loop through the outer catch and returns the entries read before it.
     */
    private static synchronized Map<String, String> readMap(String xmlPath) {
        FileInputStream fileInputStream = null;
        File file = null;
        FileChannel fileChannel = null;
        FileLock fileLock = null;
        RandomAccessFile randomAccessFile = null;

        Map<String, String> map = new HashMap<String, String>();
        try {
            file = new File(xmlPath);
            if (!file.exists()) {
                file.createNewFile();
                return map;
            }

            randomAccessFile = new RandomAccessFile(file, "rw");
            fileChannel = randomAccessFile.getChannel();
            // Uses the same 21 attempts at 200 ms as writeMap, but a timeout returns the empty
            // map.
            for (int i = 0; ; i++) {
                if (i > 20) {
                    SsoLog.error("file is using by other process");
                    return map;
                }
                try {
                    fileLock = fileChannel.tryLock();
                    if (fileLock == null)
                        throw new IOException("file is locked by another process");
                    if (i + 1 > lastWaitCount) {
                        lastWaitCount = i + 1;
                        SsoLog.info("wait lock for " + (i + 1) * 200 + "MS");
                    }
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            fileInputStream = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // If setInput throws, the lock is released and setInput is tried once more on the same
            // stream.
            try {
                parser.setInput(fileInputStream, "utf-8");
            } catch (Exception e) {
                SsoLog.warn("file lock is released mannally for xml parser");
                fileLock.release();
                parser.setInput(fileInputStream, "utf-8");
            }

            int currentTag = parser.getEventType();
            while (currentTag != XmlPullParser.END_DOCUMENT) {
                switch (currentTag) {
                    case XmlPullParser.START_TAG:
                        // Every start tag other than the root is an entry. nextText reads its JSON
                        // text and leaves the parser on the end tag. An empty text discards every
                        // entry gathered so far.
                        if (!MAP_TAG.equals(parser.getName())) {
                            String str = parser.nextText();
                            if (TextUtils.isEmpty(str)) {
                                map.clear();
                                break;
                            }

                            // getString throws JSONException for a missing "key" or "value", which
                            // ends parsing. Keys and values are decoded from Base64 into strings
                            // in the platform charset.
                            JSONObject obj = new JSONObject(str);
                            String key = obj.getString("key");
                            String value = obj.getString("value");
                            if (!TextUtils.isEmpty(key)) {
                                map.put(new String(Base64Util.decode(key)), value != null ? new String(Base64Util.decode(value)) : value);
                                break;
                            }
                            // key为空时不调用next()，停留在当前事件
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                currentTag = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ErrorMessages.close(fileInputStream);
            ErrorMessages.close(fileLock);
            ErrorMessages.close(fileChannel);
            ErrorMessages.close(randomAccessFile);
        }
        return map;
    }
}
