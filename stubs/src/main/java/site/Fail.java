package site;

/** Stand-in site: an error answer, sent as its status with {"error": message}. */
final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) { super(message); this.status = status; }
}
