/* Stand-in for the engine's standard codec: the stand-in messenger passes objects, so it encodes nothing. */
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
