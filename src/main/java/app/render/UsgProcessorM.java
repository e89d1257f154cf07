package app.render;

/**
 * The M-mode processor as the view holds it; implemented by UsgFrameProcessor, to which callers cast it.
 */
public interface UsgProcessorM {
}
