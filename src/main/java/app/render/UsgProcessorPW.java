package app.render;

/**
 * The PW-mode processor as the view holds it; implemented by lt.Garvavo.UsgfA.UsgProcPWImp, to which callers cast it.
 */
public interface UsgProcessorPW {
}
