package app.render;

/**
 * The scene drawn by the GL view; UsgGlRenderer implements it and callers cast to it.
 */
public interface FrameRenderer {
}
