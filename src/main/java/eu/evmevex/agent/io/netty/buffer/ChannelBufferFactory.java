/*
 * Creates Netty channel buffers with a chosen capacity, byte order, or contents taken from a byte
 * array region or an NIO buffer.
 */
package eu.evmevex.agent.io.netty.buffer;

import org.jboss.netty.buffer.ChannelBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface ChannelBufferFactory {

    ChannelBuffer getBuffer(int capacity);

    ChannelBuffer getBuffer(ByteOrder endianness, int capacity);

    ChannelBuffer getBuffer(byte[] array, int offset, int length);

    /**
     * Overloads without an endianness argument presumably use getDefaultOrder().
     */
    ChannelBuffer getBuffer(ByteOrder endianness, byte[] array, int offset, int length);

    ChannelBuffer getBuffer(ByteBuffer nioBuffer);

    ByteOrder getDefaultOrder();

}
