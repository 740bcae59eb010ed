/*
 * Class file transformer that passes each loading class through AllocationClassAdapter and returns
 * the rewritten bytes. Classes whose internal names start with java/lang/ThreadLocal or with a
 * configured prefix get null, which tells the instrumentation API to keep them as they are. If
 * rewriting throws a RuntimeException, including the size check's IllegalStateException, the
 * original bytes are returned. Only the first such failure also shows a user message.
 */
package eu.evmevex.agent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

import eu.evmevex.agent.log.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;

public class AllocationTransformer implements ClassFileTransformer{

    private List excludedPrefixes;
    private boolean reportedFailure = false;
    static final Logger logger = Logger.getLogger(AllocationTransformer.class);

    public AllocationTransformer(List excludedPrefixes) {
        this.excludedPrefixes = excludedPrefixes;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] origBytes) {
        if (className.startsWith("java/lang/ThreadLocal")) {
            return null;
        }

        if (excludedPrefixes != null) {
            // Prefixes are compared against the slash-separated internal name, so "com/example/"
            // excludes "com/example/Foo"; each list entry must be a String or the cast fails.
            for (String prefix : (List<String>) excludedPrefixes) {
                if (className.startsWith(prefix)) return null;
            }
        }

        return instrument(origBytes, "eu/evmevex/agent/instrumentation/AllocationRecorder", "recordAllocation", className);
    }

    private byte[] instrument(byte[] bytes, String recorderClass, String recorderMethod, String className) {
        try {
            ClassReader cr = new ClassReader(bytes);
            // COMPUTE_MAXS: stack and local sizes are recomputed from the instrumented code.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

            ClassVisitor cv = new AllocationClassAdapter(cw, recorderClass, recorderMethod, className);
            // Flags 0 keep debug information, so visitLineNumber reaches the instrumenter and the
            // recorded line numbers are real.
            cr.accept(cv, 0);
            return cw.toByteArray();
        } catch (RuntimeException ex) {
            // Let the class load in any case in case we have a bug.
            if (!reportedFailure) {
                //If there is a failure with instrumentation, something rather serious is wrong.
                AgentMessages.instrumentationFailed();
                reportedFailure = true;
            }
            // Each failing class is logged, while reportedFailure limits the user message to the
            // first failure.
            logger.error(String.format("Instrumentation of class %s failed. Using original class.", className), ex);
        }
        return bytes;
    }
}
