/*
 * Wraps the method visitors of one class so that each method gets a recorder call after its
 * allocation sites, with a size check placed between the instrumenter and the writer.
 * AllocationInstrumentingAdapter inserts the calls and hands its output to MethodSizeCheckAdapter.
 * That adapter forwards to the next visitor and throws once the rewritten code can reach 65536
 * bytes, which aborts the transformation of the whole class.
 */
package eu.evmevex.agent;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.CodeSizeEvaluator;

class AllocationClassAdapter extends ClassAdapter{

    private final String recorderClass;
    private final String recorderMethod;
    private final String className;

    public AllocationClassAdapter(ClassVisitor visitor, String recorderClass, String recorderMethod, String className) {
        super(visitor);
        this.recorderClass = recorderClass;
        this.recorderMethod = recorderMethod;
        this.className = className;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the downstream visitor dropped this method, so there is nothing to
        // wrap.
        if (mv != null) {
            mv = new AllocationInstrumentingAdapter(new MethodSizeCheckAdapter(mv), recorderClass, recorderMethod, className, name, desc);
        }
        return mv;
    }

    //The VM max method limit is 64K.
    static class MethodSizeCheckAdapter extends CodeSizeEvaluator {

        public MethodSizeCheckAdapter(MethodVisitor methodVisitor) {
            super(methodVisitor);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            super.visitMaxs(maxStack, maxLocals);
            // getMaxSize is an upper bound on the rewritten code's size, injected calls included,
            // so any method whose bound reaches the limit is rejected.
            if (super.getMaxSize() >= 65536) {
                throw new IllegalStateException("Method is too large!");
            }
        }

    }

}
