package expo.modules.growdaymedia;

public final class R {
    private R() {
    }
}
