// Stand-in for the native AR engine's Renderer (only the members the app calls).
package cn.garretix;

/** The camera background renderer. It draws nothing and never has an error to show. */
public class Renderer {
    private boolean disposed;

    public Renderer() {
    }

    public boolean renderErrorMessage(Vec4I viewport) {
        return false;
    }

    public void render(Frame frame, Vec4I viewport) {
    }

    public void dispose() {
        disposed = true;
    }
}
