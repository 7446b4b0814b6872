/*
 * Serves files from one directory over HTTP so a DLNA renderer can fetch them. The constructor
 * binds the port and starts this daemon thread, whose loop hands each accepted socket to its own
 * thread running serve. serve reads the request line and headers, answers GET or HEAD for a single
 * file named directly under root, honours one byte range, then closes the connection.
 */
package com.velvono.newsmart.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 投屏用的小文件服务器：GET/HEAD /<name> 返回 root 下的文件（跟随软链接），支持 Range。
 */
public class NanoHTTPD extends Thread {
    /**
     * Static and overwritten when 8089 is busy, so URLs for the renderer must read it after the
     * server is built.
     */
    public static int PORT = 8089;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final File root;
    private ServerSocket server;

    public NanoHTTPD(File root) {
        this.root = root;
        try {
            server = new ServerSocket();
            // Reuse must be set before bind to take effect, letting a restart bind a port still in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            Logcat.e("NanoHTTPD port " + PORT + " busy==>" + e.toString());
            try {
                // Port 0 lets the system choose a free port; if even that fails, the thread is
                // never started.
                server = new ServerSocket(0);
                PORT = server.getLocalPort();
            } catch (IOException e2) {
                Logcat.e("NanoHTTPD bind error==>" + e2.toString());
                return;
            }
        }
        setName("NanoHTTPD");
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket s = server.accept();
                new Thread() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }.start();
            } catch (IOException e) {
                Logcat.e("NanoHTTPD accept error==>" + e.toString());
                // Any accept error ends the loop, and with it the server.
                return;
            }
        }
    }

    /**
     * Reads one byte at a time so no bytes past the headers are buffered; CR is dropped, and null
     * is returned only at end of stream with nothing read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) return;
            String[] req = line.split(" ");
            String range = null, h;
            // Headers are read up to the blank line; only Range is kept.
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                if (h.toLowerCase().startsWith("range:")) range = h.substring(6).trim();
            }
            boolean head = req[0].equals("HEAD");
            // Anything other than GET or HEAD with a path gets 405.
            if (req.length < 2 || !(head || req[0].equals("GET"))) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            // The query string is dropped, percent-escapes are decoded and the leading slash
            // removed: "/song%20a.mp3?x=1" becomes "song a.mp3".
            String name = URLDecoder.decode(req[1].split("\\?")[0], "UTF-8").substring(1);
            File file = new File(root, name);
            // Only a plain file directly inside root is served; empty names, names with "/" and
            // ".." get 404.
            if (name.isEmpty() || name.contains("/") || name.equals("..") || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            long len = file.length(), start = 0, end = len - 1;
            String status = "200 OK", extra = "";
            Matcher m = range == null ? null : RANGE.matcher(range);
            // With len 1000: "bytes=100-" gives 100-999, "bytes=-200" the last 200 bytes
            // (800-999), "bytes=100-5000" is clamped to 100-999, and "bytes=-" or a multi-range
            // header falls back to the whole file with 200.
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, len - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                // A start past the end, such as "bytes=1500-" on 1000 bytes, gets 416.
                if (start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + len
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    return;
                }
                status = "206 Partial Content";
                extra = "Content-Range: bytes " + start + "-" + end + "/" + len + "\r\n";
            }
            // The type is guessed from the canonical path, so a symlink is typed by its target's
            // name.
            String type = URLConnection.guessContentTypeFromName(file.getCanonicalPath());
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                    + "\r\nContent-Length: " + (end - start + 1) + "\r\nAccept-Ranges: bytes\r\n" + extra
                    + "Connection: close\r\n\r\n").getBytes());
            // HEAD gets the same headers without a body.
            if (!head) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(start);
                    byte[] buf = new byte[64 * 1024];
                    long left = end - start + 1;
                    int n;
                    // Never sends more than the announced length; the loop also stops if the file
                    // runs out early.
                    while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        out.write(buf, 0, n);
                        left -= n;
                    }
                } finally {
                    raf.close();
                }
            }
            out.flush();
        } catch (Exception e) {
            Logcat.e("NanoHTTPD serve error==>" + e.toString());
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
