/*
 * Copies the body of an HTTP response into the given output stream as it arrives. A chunked
 * response with status 200 switches the handler into chunk mode. In that mode each following
 * HttpChunk's content is written and flushed until the last chunk resets the mode. Any other
 * response has its whole content written at once.
 */
package eu.evmevex.agent;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;

public class ResponseStreamHandler extends SimpleChannelUpstreamHandler
{
    OutputStream out;
    private volatile boolean chunked;

    public ResponseStreamHandler(OutputStream out)
    {
        this.out = out;
    }

    @Override
    public void messageReceived(
            ChannelHandlerContext ctx, MessageEvent e) throws IOException
    {
        if (!this.chunked)
        {
            HttpResponse response = (HttpResponse) e.getMessage();
            // A non-200 answer, such as a server error text, is written to out just like a normal
            // body.
            if (response.getStatus().getCode() == 200 && response.isChunked())
                this.chunked = true;
            else
            {
                ChannelBuffer buf
                        = response.getContent();
                if (buf.readable()) {
                    buf.readBytes(out, buf.readableBytes());
                    out.flush();
                }
            }
        }
        else
        {
            HttpChunk chunk = (HttpChunk) e.getMessage();
            if (chunk.isLast())
            {
                this.chunked = false;
            }
            else
            {
                chunk.getContent().readBytes(out, chunk.getContent().readableBytes());
                out.flush();
            }
        }
    }

    @Override
    public void exceptionCaught(
            ChannelHandlerContext ctx, ExceptionEvent e)
    {
        // A failure closes the channel, which releases any client waiting on the channel's close
        // future.
        e.getCause().printStackTrace();
        e.getChannel().close();
    }
}
