/*
 * A channel buffer that exposes the buffer it wraps through unwrap.
 */
package eu.evmevex.agent.io.netty.buffer;

import org.jboss.netty.buffer.ChannelBuffer;

public interface WrappedChannelBuffer extends ChannelBuffer {

	ChannelBuffer unwrap();
}
