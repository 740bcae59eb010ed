package eu.evmevex.agent.io.netty.buffer;

/**
 * A buffer wrapping another. unwrap returns the one underneath.
 */
public interface WrappedChannelBuffer extends ChannelBuffer {

	ChannelBuffer unwrap();
}
