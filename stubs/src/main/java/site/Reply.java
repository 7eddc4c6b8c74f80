package site;

/** Stand-in site: an answer that is not JSON (a redirect, an image, a page). */
final class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) { this.status = status; this.type = contentType; this.body = body; }
}
