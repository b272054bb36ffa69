/*
 * Writes a multipart/form-data body piece by piece onto a DataOutputStream, and reads a whole
 * response back as a UTF-8 string. A caller writes the text parts, then the file parts, and must
 * finish with paramsEnd, which writes the closing delimiter and flushes. Every delimiter is "--"
 * plus BOUNDARY, so the request's Content-Type must name that same boundary.
 */
package com.dy.webapp.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * multipart/form-data 请求体的写入，以及响应的读取
 */
public class NetUtil {

    /** 与 MainActivity 的 Content-Type 头中的 boundary 一致 */
    private static final String BOUNDARY = "--my_boundary--";
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";

    /** 文本参数 */
    public static void writeStringParams(Map<String, String> textParams, DataOutputStream ds) throws IOException {
        // Each part is a delimiter line, a Content-Disposition header, a blank line, the value and
        // a CRLF. For key "a" and value "1" that is "----my_boundary--\r\nContent-Disposition:
        // form-data; name=\"a\"\r\n\r\n1\r\n".
        for (Map.Entry<String, String> param : textParams.entrySet()) {
            write(ds, PREFIX + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                    + param.getValue() + LINE_END);
        }
    }

    /** 文件参数，字段名为 map 的 key */
    public static void writeFileParams(Map<String, File> fileParams, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, File> param : fileParams.entrySet()) {
            File file = param.getValue();
            write(ds, PREFIX + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            // The file bytes follow the header raw. The stream is closed even when copying fails,
            // and the IOException still reaches the caller.
            InputStream in = new FileInputStream(file);
            try {
                copy(in, ds);
            } finally {
                in.close();
            }
            // The CRLF ends the file data, so the next delimiter starts on its own line.
            write(ds, LINE_END);
        }
    }

    /** 结束行 */
    public static void paramsEnd(DataOutputStream ds) throws IOException {
        // The extra trailing "--" marks the last delimiter, "----my_boundary----\r\n"; nothing
        // should be written after it.
        write(ds, PREFIX + BOUNDARY + PREFIX + LINE_END);
        ds.flush();
    }

    /** 读取整个响应，UTF-8 */
    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(is, bos);
        // The whole response is held in memory before decoding.
        return bos.toString("UTF-8");
    }

    private static void write(DataOutputStream ds, String str) throws IOException {
        // Names, values and file names all go out as UTF-8 bytes.
        ds.write(str.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // read gives -1 only at end of stream, and only the len bytes actually read are written.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
