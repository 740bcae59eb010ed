package eu.evmevex.agent;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

import java.io.OutputStream;

/**
 * The upload client's pipeline: HTTP client codec, chunked writing of the encoder, and the answer
 * copied to the paths stream.
 */
public class UploadPipelineFactory implements ChannelPipelineFactory {

	private final OutputStream paths;

	public UploadPipelineFactory(OutputStream paths) {
		this.paths = paths;
	}

	public ChannelPipeline getPipeline() {
		return Channels.pipeline(new HttpClientCodec(), new ChunkedWriteHandler(), new ResponseStreamHandler(paths));
	}
}
