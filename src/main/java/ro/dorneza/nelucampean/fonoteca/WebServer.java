/*
 * Answers each HTTP request by treating the URI as a local file path and streaming that file as
 * audio/mpeg, either whole with 200 or as one byte range from the Range header with 206 Partial
 * Content. serve first resolves the file, then parses the range into inclusive start and end
 * offsets, and finally picks 404, 200, 416 or 206.
 */
package ro.dorneza.nelucampean.fonoteca;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves local files to a cast receiver: the request path is the file's absolute path. Byte
 * ranges are honoured, so the receiver can seek.
 */
public class WebServer extends NanoHTTPD {

    /**
     * Port 2310 is fixed, and CastTest builds its URLs with this same port.
     */
    public WebServer() {
        super(2310);
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        long length = file.length();
        long start = 0;
        // Offsets are inclusive, so an empty file gives end -1 and any ranged request for it gets
        // 416.
        long end = length - 1;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            try {
                if (parts[0].isEmpty()) {
                    // Suffix form: on a 1000-byte file, bytes=-300 gives start 700 and end 999,
                    // and a suffix larger than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(Long.parseLong(parts[1]), end);
                }
            } catch (NumberFormatException e) {
                // An unparseable range falls back to sending the whole file with 200.
                range = null;
            }
        }
        try {
            InputStream in = new FileInputStream(file);
            if (range == null) {
                Response response = newFixedLengthResponse(Response.Status.OK, "audio/mpeg", in, length);
                response.addHeader("Accept-Ranges", "bytes");
                return response;
            }
            // A start past the end also lands here: bytes=2000- on a 1000-byte file gives start
            // 2000 and end 999.
            if (start > end) {
                in.close();
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            in.skip(start);
            // The body length is inclusive, so bytes=36-71 sends 36 bytes.
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "audio/mpeg", in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
