/*
 * Declares the native entry points of the game library, which Java code calls to drive the engine
 * and to hand back callback results.
 */
package biz.gallelor.game;

public class Native {
    static {
        // Runs once on first use of Native; if the library can't be loaded, an
        // UnsatisfiedLinkError is thrown here, before any native method runs.
        System.loadLibrary("game");
    }
    public static native void  init(String apk, String storage);
    public static native void signinCB(int result);
    public static native void videoCB(int display);
    public static native void render();
    public static native void resume();
    public static native void pause();
    public static native void free();
    public static native void key(int action, float x, float y);
    public static native void keyMulti(int action, int count, int [] index, float [] x, float [] y);
    public static native void windowFocusChanged(int hasFocus);
    public static native void resize(int width, int height);
    /**
     * Gamecenter passes mode 1 for snapshot loads and mode 0 for saves, with null data on failure.
     */
    public static native void cloudCB(int mode, byte[] data);
    public static native String id();
    public static native void keyBack();
    public static native boolean purchaseCB(int state, String productId, String purchaseToken, final Object object);
    public static native String purchaseCheck(String productId, String purchaseToken);
    public static native void searchCB(byte[] dataArray, final Object[] args);
    public static native void nativeXMLParserCB(int type, byte[] name, byte[] text);
}
