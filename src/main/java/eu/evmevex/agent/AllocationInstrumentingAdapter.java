/*
 * Rewrites one method so that each allocation gets a call to a static recorder. The covered
 * allocations are NEWARRAY, ANEWARRAY, MULTIANEWARRAY, Array.newInstance, Class and Constructor
 * newInstance, array clone, Object.clone, ObjectInputStream.readObject and constructor calls that
 * follow NEW. After most of these instructions the new reference is on top of the stack and is
 * recorded at once. An object from NEW cannot be used before its constructor runs, so recording is
 * deferred: NEW sets pendingNew, and the next visited instruction inserts an extra DUP unless the
 * code itself duplicates or swaps the reference. The matching <init> then records the object and
 * pops any inserted copy. The state is held in stackDepth, newDepth, pendingNew and swapped, which
 * is why each overridden visit method settles a pending NEW before it emits anything.
 */
package eu.evmevex.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

public class AllocationInstrumentingAdapter extends MethodAdapter {

    /**
     * Recorder signature: the allocated object, three strings, two ints and a void return; the
     * static method named at construction must match it exactly.
     */
    private static final String recorderDescriptor = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V";

    // JVM opcodes and NEWARRAY operand types used below
    private static final int POP = 87;
    private static final int DUP = 89;
    private static final int DUP_X1 = 90;
    private static final int DUP_X2 = 91;
    private static final int SWAP = 95;
    private static final int INVOKEVIRTUAL = 182;
    private static final int INVOKESPECIAL = 183;
    private static final int INVOKESTATIC = 184;
    private static final int NEW = 187;
    private static final int NEWARRAY = 188;
    private static final int ANEWARRAY = 189;
    private static final int T_BOOLEAN = 4;
    private static final int T_CHAR = 5;
    private static final int T_FLOAT = 6;
    private static final int T_DOUBLE = 7;
    private static final int T_BYTE = 8;
    private static final int T_SHORT = 9;
    private static final int T_INT = 10;
    private static final int T_LONG = 11;

    //number of NEW instructions still waiting for their constructor call
    private int stackDepth = 0;
    private final String recorderClass;
    private final String recorderMethod;
    private final String className;
    private final String methodName;
    private int lineNumber;
    private final String methodDesc;
    private boolean pendingNew;
    //value of stackDepth when the extra DUP after a NEW was emitted
    private int newDepth = 0;
    //true if a SWAP followed the pending NEW
    private boolean swapped = false;


    public AllocationInstrumentingAdapter(MethodVisitor methodVisitor, String recorderClass, String recorderMethod, String className, String methodName, String desc) {
        super(methodVisitor);
        this.recorderClass = recorderClass;
        this.recorderMethod = recorderMethod;
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = desc;
        this.lineNumber = 0;
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        // The instruction after NEW is neither DUP nor SWAP, so a DUP is inserted to keep a copy
        // for recording after <init>; newDepth remembers the nesting level at which that copy was
        // added.
        if (pendingNew) {
            super.visitInsn(DUP);
            pendingNew = false;
            newDepth = stackDepth;
        }
        if (opcode == NEWARRAY) {
            // Only the eight standard primitive element codes get a record call; any other operand
            // is logged and passed through unchanged.
            switch (operand) {
                case T_BOOLEAN:
                case T_BYTE:
                case T_CHAR:
                case T_DOUBLE:
                case T_FLOAT:
                case T_INT:
                case T_LONG:
                case T_SHORT:
                    // The new array is on top of the stack here, and emitRecordCall duplicates it
                    // so the original code still finds it.
                    super.visitIntInsn(opcode, operand);
                    emitRecordCall();
                    break;
                default:
                    EvmevexAgent.logger.error("NEWARRAY called with an invalid operand " + operand + ".  Not instrumenting this allocation!");
                    super.visitIntInsn(opcode, operand);
            }
        } else {
            super.visitIntInsn(opcode, operand);
        }
    }

    /**
     * Records arrays and objects created through java/lang/reflect/Array, reflective
     * instantiation, cloning, deserialization and constructor calls.
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (pendingNew) {
            super.visitInsn(DUP);
            pendingNew = false;
            newDepth = stackDepth;
        }
        if (opcode == INVOKESTATIC) {
            // Matches both overloads: a single length, or an array of dimensions.
            if (owner.equals("java/lang/reflect/Array") && name.equals("newInstance") &&
                    (desc.equals("(Ljava/lang/Class;I)Ljava/lang/Object;") || desc.equals("(Ljava/lang/Class;[I)Ljava/lang/Object;"))) {
                super.visitMethodInsn(opcode, owner, name, desc);
                emitRecordCall();
                return;
            }
        } else if (opcode == INVOKEVIRTUAL) {
            // An owner starting with "[" is an array type, so only array clones are recorded here;
            // clone calls on other types fall through unrecorded.
            if ("clone".equals(name) && owner.startsWith("[")) {
                super.visitMethodInsn(opcode, owner, name, desc);
                emitRecordCall();
                return;
            } else if ("newInstance".equals(name)) {
                if ("java/lang/Class".equals(owner) && "()Ljava/lang/Object;".equals(desc)) {
                    super.visitMethodInsn(opcode, owner, name, desc);
                    emitRecordCall();
                    return;
                } else if ("java/lang/reflect/Constructor".equals(owner) && "([Ljava/lang/Object;)Ljava/lang/Object;".equals(desc)) {
                    super.visitMethodInsn(opcode, owner, name, desc);
                    emitRecordCall();
                    return;
                }
            } else if ("readObject".equals(name) && "java/io/ObjectInputStream".equals(owner)) {
                super.visitMethodInsn(opcode, owner, name, desc);
                emitRecordCall();
                return;
            }
        } else if (opcode == INVOKESPECIAL) {
            if ("clone".equals(name) && "java/lang/Object".equals(owner)) {
                super.visitMethodInsn(opcode, owner, name, desc);
                emitRecordCall();
                return;
            }
            // An <init> call counts only while a NEW is outstanding; with stackDepth 0 it is
            // passed through unrecorded.
            if ("<init>".equals(name) && stackDepth > 0) {
                super.visitMethodInsn(opcode, owner, name, desc);
                // If a SWAP followed the most recent NEW, no record call is emitted for this
                // constructor.
                if (!swapped) {
                    emitRecordCall();
                }
                // Pops the inserted copy only when this <init> closes the level where it was
                // added. Example: NEW X followed directly by ALOAD inserts a DUP with newDepth 1.
                // The <init> runs with stackDepth 1, the record call uses the kept copy, and the
                // POP restores the stack the original code expects.
                if (newDepth == stackDepth) {
                    super.visitInsn(POP);
                    newDepth = 0;
                }
                stackDepth -= 1;
                return;
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitTypeInsn(int opcode, String desc) {
        if (pendingNew) {
            super.visitInsn(DUP);
            pendingNew = false;
            newDepth = stackDepth;
        }
        super.visitTypeInsn(opcode, desc);
        // NEW raises the outstanding count and leaves the DUP decision to the next instruction;
        // swapped is cleared for this new object.
        if (opcode == NEW) {
            stackDepth += 1;
            pendingNew = true;
            swapped = false;
        } else if (opcode == ANEWARRAY) {
            emitRecordCall();
        }
    }

    /**
     * Expects the new reference on top of the stack. The DUP plus five pushed constants are all
     * consumed by the static call, so the stack is left as it was. The calls go through super, so
     * they bypass this class's overrides and never touch the pending-NEW state.
     */
    private void emitRecordCall() {
        final int parent = -1;
        super.visitInsn(DUP);
        super.visitLdcInsn(className);
        super.visitLdcInsn(methodName);
        super.visitLdcInsn(methodDesc);
        super.visitLdcInsn(lineNumber);
        super.visitLdcInsn(parent);
        super.visitMethodInsn(INVOKESTATIC, recorderClass, recorderMethod, recorderDescriptor);
    }


    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        super.visitMultiANewArrayInsn(desc, dims);
        emitRecordCall();
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        this.lineNumber = line;
        super.visitLineNumber(line, start);
    }

    @Override
    public void visitInsn(int opcode) {
        if (pendingNew) {
            // SWAP moves the reference without copying it, so nothing is inserted and recording at
            // <init> is suppressed through swapped.
            if (opcode == SWAP) {
                pendingNew = false;
                swapped = true;
            } else if (opcode == DUP || opcode == DUP_X1 || opcode == DUP_X2) {
                pendingNew = false;
            } else {
                super.visitInsn(DUP);
                newDepth = stackDepth;
                pendingNew = false;
            }
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        if (pendingNew) {
            super.visitInsn(DUP);
            pendingNew = false;
            newDepth = stackDepth;
        }
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitVarInsn(int opcode, int varIndex) {
        if (pendingNew) {
            super.visitInsn(DUP);
            pendingNew = false;
            newDepth = stackDepth;
        }
        super.visitVarInsn(opcode, varIndex);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        //reserve extra stack slots for the injected recorder calls
        super.visitMaxs(maxStack + 20, maxLocals);
    }
}
