package app.render;

/**
 * Handle on the main activity held by the processors and the renderer; MainActivity implements
 * it and every holder casts it back to MainActivity.
 */
public interface ActivityHost {
}
