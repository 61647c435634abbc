package ch.jalnoro.screenmirror.capture;

public final class R {
    private R() {
    }
}
