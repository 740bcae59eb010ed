package eu.evmevex.agent;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * The analysis server's pipeline: HTTP decoding and encoding, the multipart upload, the analysis.
 */
public class AnalysisPipelineFactory implements ChannelPipelineFactory {

	public ChannelPipeline getPipeline() {
		return Channels.pipeline(new HttpRequestDecoder(), new HttpResponseEncoder(), new MultipartRequestHandler(),
				new AnalysisRequestHandler());
	}
}
