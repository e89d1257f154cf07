package app.render;

/**
 * The B-mode processor as the view holds it; implemented by lt.Garvavo.UsgfA.UsgProcBImp, to which callers cast it.
 */
public interface UsgProcessorB {
}
