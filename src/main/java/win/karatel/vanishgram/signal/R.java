package win.karatel.vanishgram.signal;

public final class R {
    private R() {}
}
