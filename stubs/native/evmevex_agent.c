/*
 * Stand-in for the product's native agent library, which is not available: a small working
 * replacement written from its Java callers.
 *
 * It holds the JVMTI agent (GC count, freed agent tags handed to RuntimeStatistic.freeInstances)
 * and the native methods of GenCounter, SqliteDumpIndex and Logger that the Java code calls. Tag
 * layout: eu.evmevex.agent.ObjectIds.
 *
 * calculateRetainedHeap computes a plain figure: for each allocation id, the sum of the shallow
 * sizes of the live objects of that allocation (one heap pass; objects not yet collected count
 * as live). A true retained-size computation is not rebuilt here.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/evmevex_agent.c -o target/libevmevex.so -lsqlite3 -lpthread
 */
#include <jni.h>
#include <jvmti.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GENERATED_PID 0xFFFFFLL
#define MAX_CLASS_TAG 0xFFFF
#define RECORD_SIZE 24
#define WAIT_MS 200

static jvmtiEnv *jvmti;
static int have_caps;
static jrawMonitorID lock;
static int gc_count;      /* GCs finished, guarded by lock */
static jlong *freed;      /* tags of freed agent-tagged objects, guarded by lock */
static int freed_count, freed_cap;
static jobject logger;    /* global ref to an eu.evmevex.agent.log.Logger, or NULL */
static jmethodID logger_debug;
static jlong next_serial = 1; /* serial of the next generated tag */

static int is_generated(jlong tag)
{
    return (int)((uint64_t)tag >> 44) == GENERATED_PID;
}

static int is_class_tag(jlong tag)
{
    return tag > 0 && tag <= MAX_CLASS_TAG;
}

static jlong alloc_id(jlong tag)
{
    return (jlong)(((uint64_t)tag >> 32) & 0x7FFFFFFF);
}

static jlong generated_tag(jlong class_tag)
{
    jlong class_index = is_class_tag(class_tag) ? class_tag : 0;
    jlong tag = (jlong)((GENERATED_PID << 44) | (class_index << 28) | (next_serial & 0xFFFFFFF));
    next_serial++;
    return tag;
}

/* ---- events and the agent thread ---- */

static void JNICALL on_object_free(jvmtiEnv *env, jlong tag)
{
    if (tag <= MAX_CLASS_TAG || is_generated(tag))
        return;
    (*env)->RawMonitorEnter(env, lock);
    if (freed_count == freed_cap) {
        int cap = freed_cap ? freed_cap * 2 : 4096;
        jlong *grown = realloc(freed, cap * sizeof(jlong));
        if (grown == NULL) {
            (*env)->RawMonitorExit(env, lock);
            return;
        }
        freed = grown;
        freed_cap = cap;
    }
    freed[freed_count++] = tag;
    (*env)->RawMonitorExit(env, lock);
}

static void JNICALL on_gc_finish(jvmtiEnv *env)
{
    (*env)->RawMonitorEnter(env, lock);
    gc_count++;
    (*env)->RawMonitorNotify(env, lock);
    (*env)->RawMonitorExit(env, lock);
}

static jclass find_class(JNIEnv *jni, const char *name)
{
    jclass local = (*jni)->FindClass(jni, name);
    jclass global;

    if (local == NULL) {
        (*jni)->ExceptionClear(jni);
        return NULL;
    }
    global = (*jni)->NewGlobalRef(jni, local);
    (*jni)->DeleteLocalRef(jni, local);
    return global;
}

static void log_debug(JNIEnv *jni, const char *msg)
{
    jstring s;

    if (logger == NULL || logger_debug == NULL)
        return;
    s = (*jni)->NewStringUTF(jni, msg);
    if (s != NULL) {
        (*jni)->CallVoidMethod(jni, logger, logger_debug, s);
        (*jni)->DeleteLocalRef(jni, s);
    }
    (*jni)->ExceptionClear(jni);
}

/*
 * The VM posts the ObjectFree events of a GC lazily, after GarbageCollectionFinish; a tag map
 * query posts the pending ones first, so the tags freed by the GCs counted so far are buffered.
 */
static void flush_object_free_events(jvmtiEnv *env)
{
    jlong none = -1;
    jint count = 0;
    jobject *objects = NULL;

    if ((*env)->GetObjectsWithTags(env, 1, &none, &count, &objects, NULL) == JVMTI_ERROR_NONE)
        (*env)->Deallocate(env, (unsigned char *) objects);
}

/*
 * Waits for finished GCs. Per wake-up it publishes the GC count to GenCounter.gcCount and, once
 * RuntimeStatistic.instance is set, calls freeInstances once per GC round: the first call carries
 * the tags freed since the last wake-up, any further ones none. Until the instance exists, freed
 * tags stay buffered and rounds are not reported.
 */
static void JNICALL agent_thread(jvmtiEnv *env, JNIEnv *jni, void *arg)
{
    jclass gen_counter = NULL, statistic = NULL;
    jfieldID gc_field = NULL, instance_field = NULL;
    jmethodID free_instances = NULL;
    int done = 0;

    for (;;) {
        int count, rounds, n, i;
        jlong *tags;
        jobject instance;
        jlongArray array;
        char msg[128];

        (*env)->RawMonitorEnter(env, lock);
        if (gc_count == done)
            (*env)->RawMonitorWait(env, lock, WAIT_MS);
        count = gc_count;
        (*env)->RawMonitorExit(env, lock);
        if (count == done)
            continue;
        rounds = count - done;
        done = count;

        if (gen_counter == NULL && (gen_counter = find_class(jni, "eu/evmevex/agent/collect/GenCounter")) != NULL)
            gc_field = (*jni)->GetStaticFieldID(jni, gen_counter, "gcCount", "I");
        if (gc_field != NULL)
            (*jni)->SetStaticIntField(jni, gen_counter, gc_field, count);
        (*jni)->ExceptionClear(jni);

        if (statistic == NULL && (statistic = find_class(jni, "eu/evmevex/agent/collect/stats/RuntimeStatistic")) != NULL) {
            instance_field = (*jni)->GetStaticFieldID(jni, statistic, "instance",
                                                      "Leu/evmevex/agent/collect/stats/RuntimeStatistic;");
            free_instances = (*jni)->GetStaticMethodID(jni, statistic, "freeInstances", "([JI)V");
            (*jni)->ExceptionClear(jni);
        }
        if (instance_field == NULL || free_instances == NULL)
            continue;
        instance = (*jni)->GetStaticObjectField(jni, statistic, instance_field);
        if (instance == NULL)
            continue;
        (*jni)->DeleteLocalRef(jni, instance);
        flush_object_free_events(env);

        (*env)->RawMonitorEnter(env, lock);
        tags = freed;
        n = freed_count;
        freed = NULL;
        freed_count = freed_cap = 0;
        (*env)->RawMonitorExit(env, lock);

        array = (*jni)->NewLongArray(jni, n);
        if (array != NULL)
            (*jni)->SetLongArrayRegion(jni, array, 0, n, tags);
        free(tags);
        for (i = 0; array != NULL && i < rounds; i++) {
            (*jni)->CallStaticVoidMethod(jni, statistic, free_instances, array, i == 0 ? n : 0);
            (*jni)->ExceptionClear(jni);
        }
        (*jni)->ExceptionClear(jni);
        (*jni)->DeleteLocalRef(jni, array);
        snprintf(msg, sizeof msg, "GC count %d: %d freed tags over %d round(s)", count, n, rounds);
        log_debug(jni, msg);
    }
}

static void JNICALL on_vm_init(jvmtiEnv *env, JNIEnv *jni, jthread thread)
{
    jclass thread_class = (*jni)->FindClass(jni, "java/lang/Thread");
    jmethodID init;
    jstring name;
    jobject agent;

    if (thread_class == NULL)
        goto fail;
    init = (*jni)->GetMethodID(jni, thread_class, "<init>", "(Ljava/lang/String;)V");
    name = (*jni)->NewStringUTF(jni, "Evmevex GC listener");
    if (init == NULL || name == NULL)
        goto fail;
    agent = (*jni)->NewObject(jni, thread_class, init, name);
    if (agent == NULL)
        goto fail;
    if ((*env)->RunAgentThread(env, agent, agent_thread, NULL, JVMTI_THREAD_NORM_PRIORITY) == JVMTI_ERROR_NONE)
        return;
fail:
    (*jni)->ExceptionClear(jni);
    fprintf(stderr, "evmevex: cannot start the agent thread\n");
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiCapabilities caps;
    jvmtiEventCallbacks callbacks;

    if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        jvmti = NULL;
        return JNI_OK;
    }
    memset(&caps, 0, sizeof caps);
    caps.can_tag_objects = 1;
    caps.can_generate_object_free_events = 1;
    caps.can_generate_garbage_collection_events = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE)
        return JNI_OK;
    have_caps = 1;

    if ((*jvmti)->CreateRawMonitor(jvmti, "evmevex", &lock) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    memset(&callbacks, 0, sizeof callbacks);
    callbacks.VMInit = on_vm_init;
    callbacks.GarbageCollectionFinish = on_gc_finish;
    callbacks.ObjectFree = on_object_free;
    if ((*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_OBJECT_FREE, NULL) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    return JNI_OK;
}

static FILE *open_path(JNIEnv *jni, jstring path, const char *mode)
{
    const char *name = (*jni)->GetStringUTFChars(jni, path, NULL);
    FILE *file;

    if (name == NULL)
        return NULL;
    file = fopen(name, mode);
    (*jni)->ReleaseStringUTFChars(jni, path, name);
    return file;
}

/* ---- Logger ---- */

JNIEXPORT void JNICALL Java_eu_evmevex_agent_log_Logger_initNativeLogging(JNIEnv *jni, jclass cls, jobject out)
{
    jclass out_class;

    if (out == NULL)
        return;
    out_class = (*jni)->GetObjectClass(jni, out);
    logger_debug = (*jni)->GetMethodID(jni, out_class, "debug", "(Ljava/lang/String;)V");
    if (logger_debug == NULL)
        return;
    if (logger != NULL)
        (*jni)->DeleteGlobalRef(jni, logger);
    logger = (*jni)->NewGlobalRef(jni, out);
}

/* ---- GenCounter: tags and classes ---- */

JNIEXPORT jboolean JNICALL Java_eu_evmevex_agent_collect_GenCounter_unsupportedEnv(JNIEnv *jni, jclass cls)
{
    return jvmti == NULL || !have_caps;
}

JNIEXPORT jobject JNICALL Java_eu_evmevex_agent_collect_GenCounter_getObjectByTag(JNIEnv *jni, jclass cls, jlong tag)
{
    jint count = 0, i;
    jobject *objects = NULL;
    jobject result;

    if (tag == 0 || (*jvmti)->GetObjectsWithTags(jvmti, 1, &tag, &count, &objects, NULL) != JVMTI_ERROR_NONE)
        return NULL;
    result = count > 0 ? objects[0] : NULL;
    for (i = 1; i < count; i++)
        (*jni)->DeleteLocalRef(jni, objects[i]);
    (*jvmti)->Deallocate(jvmti, (unsigned char *)objects);
    return result;
}

JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_tagMe(JNIEnv *jni, jclass cls, jobject obj,
                                                                     jclass clazz, jlong tag, jlong class_tag)
{
    jlong current = 0;

    if (obj != NULL)
        (*jvmti)->SetTag(jvmti, obj, tag);
    if (clazz != NULL && (*jvmti)->GetTag(jvmti, clazz, &current) == JVMTI_ERROR_NONE && current == 0)
        (*jvmti)->SetTag(jvmti, clazz, class_tag);
}

JNIEXPORT jobjectArray JNICALL Java_eu_evmevex_agent_collect_GenCounter_getClassFields(JNIEnv *jni, jclass cls,
                                                                                      jclass target)
{
    jint count = 0, i;
    jfieldID *fields = NULL;
    jclass string_class;
    jobjectArray names = NULL;

    if ((*jvmti)->GetClassFields(jvmti, target, &count, &fields) != JVMTI_ERROR_NONE)
        return NULL;
    string_class = (*jni)->FindClass(jni, "java/lang/String");
    if (string_class != NULL)
        names = (*jni)->NewObjectArray(jni, count, string_class, NULL);
    for (i = 0; names != NULL && i < count; i++) {
        char *name = NULL;
        jstring s;

        if ((*jvmti)->GetFieldName(jvmti, target, fields[i], &name, NULL, NULL) != JVMTI_ERROR_NONE) {
            names = NULL;
            break;
        }
        s = (*jni)->NewStringUTF(jni, name);
        (*jvmti)->Deallocate(jvmti, (unsigned char *)name);
        if (s == NULL) {
            names = NULL;
            break;
        }
        (*jni)->SetObjectArrayElement(jni, names, i, s);
        (*jni)->DeleteLocalRef(jni, s);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *)fields);
    return names;
}

JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_dumpClassTags(JNIEnv *jni, jclass cls, jstring path)
{
    FILE *out = open_path(jni, path, "w");
    jint count = 0, i;
    jclass *classes = NULL;

    if (out == NULL)
        return;
    if ((*jvmti)->GetLoadedClasses(jvmti, &count, &classes) == JVMTI_ERROR_NONE) {
        for (i = 0; i < count; i++) {
            jlong tag = 0;
            char *signature = NULL;

            if ((*jvmti)->GetTag(jvmti, classes[i], &tag) == JVMTI_ERROR_NONE && is_class_tag(tag)
                && (*jvmti)->GetClassSignature(jvmti, classes[i], &signature, NULL) == JVMTI_ERROR_NONE) {
                fprintf(out, "%lld %s\n", (long long)tag, signature);
                (*jvmti)->Deallocate(jvmti, (unsigned char *)signature);
            }
            (*jni)->DeleteLocalRef(jni, classes[i]);
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *)classes);
    }
    fclose(out);
}

/* ---- GenCounter: reference dump ---- */

static void put_le(unsigned char *p, uint64_t value, int bytes)
{
    int i;

    for (i = 0; i < bytes; i++)
        p[i] = (unsigned char)(value >> (8 * i));
}

static jlong get_le64(const unsigned char *p)
{
    uint64_t value = 0;
    int i;

    for (i = 7; i >= 0; i--)
        value = (value << 8) | p[i];
    return (jlong)value;
}

static jint JNICALL dump_reference(jvmtiHeapReferenceKind kind, const jvmtiHeapReferenceInfo *info,
                                   jlong class_tag, jlong referrer_class_tag, jlong size, jlong *tag_ptr,
                                   jlong *referrer_tag_ptr, jint length, void *user_data)
{
    unsigned char record[RECORD_SIZE];
    jlong address = 0;
    jint index = 0;
    int type;

    if (*tag_ptr == 0)
        *tag_ptr = generated_tag(class_tag);
    if (referrer_tag_ptr != NULL && *referrer_tag_ptr == 0)
        *referrer_tag_ptr = generated_tag(referrer_class_tag);

    switch (kind) {
    case JVMTI_HEAP_REFERENCE_FIELD:
        type = 'F';
        index = info->field.index;
        break;
    case JVMTI_HEAP_REFERENCE_STATIC_FIELD:
        type = 'S';
        index = info->field.index;
        break;
    case JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT:
        type = 'A';
        index = info->array.index;
        break;
    case JVMTI_HEAP_REFERENCE_STACK_LOCAL:
    case JVMTI_HEAP_REFERENCE_JNI_LOCAL:
        type = 'K';
        break;
    case JVMTI_HEAP_REFERENCE_JNI_GLOBAL:
    case JVMTI_HEAP_REFERENCE_SYSTEM_CLASS:
    case JVMTI_HEAP_REFERENCE_MONITOR:
    case JVMTI_HEAP_REFERENCE_THREAD:
    case JVMTI_HEAP_REFERENCE_OTHER:
        type = 'R';
        break;
    default: /* class, class loader, signers, protection domain, interface, superclass, constant pool */
        return JVMTI_VISIT_OBJECTS;
    }
    if (type == 'F' || type == 'S' || type == 'A')
        address = referrer_tag_ptr != NULL ? *referrer_tag_ptr : 0;

    put_le(record, (uint64_t)address, 8);
    put_le(record + 8, (uint32_t)type, 4);
    put_le(record + 12, (uint32_t)index, 4);
    put_le(record + 16, (uint64_t)*tag_ptr, 8);
    fwrite(record, RECORD_SIZE, 1, (FILE *)user_data);
    return JVMTI_VISIT_OBJECTS;
}

JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_createReferenceDumpInternal(JNIEnv *jni, jclass cls,
                                                                                           jstring path,
                                                                                           jint class_count)
{
    FILE *out = open_path(jni, path, "wb");
    jvmtiHeapCallbacks callbacks;
    jint count = 0, i;
    jclass *classes = NULL;
    jlong next = class_count > 0 ? class_count : 1;

    if (out == NULL)
        return;
    setvbuf(out, NULL, _IOFBF, 1 << 20);

    if ((*jvmti)->GetLoadedClasses(jvmti, &count, &classes) == JVMTI_ERROR_NONE) {
        for (i = 0; i < count; i++) {
            jlong tag = 0;

            if (next <= MAX_CLASS_TAG && (*jvmti)->GetTag(jvmti, classes[i], &tag) == JVMTI_ERROR_NONE && tag == 0)
                (*jvmti)->SetTag(jvmti, classes[i], next++);
            (*jni)->DeleteLocalRef(jni, classes[i]);
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *)classes);
    }

    memset(&callbacks, 0, sizeof callbacks);
    callbacks.heap_reference_callback = dump_reference;
    (*jvmti)->FollowReferences(jvmti, 0, NULL, NULL, &callbacks, out);
    fclose(out);
}

struct sort_key {
    jlong tag;
    size_t position;
};

static int compare_keys(const void *a, const void *b)
{
    const struct sort_key *x = a, *y = b;

    if (x->tag != y->tag)
        return x->tag < y->tag ? -1 : 1;
    return x->position < y->position ? -1 : x->position > y->position;
}

/* Reads the whole dump into memory; stable by (tag, position in the file). */
JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_sortReferenceDumpInternal(JNIEnv *jni, jclass cls,
                                                                                         jstring path,
                                                                                         jstring sorted_path)
{
    const char *in_name = (*jni)->GetStringUTFChars(jni, path, NULL);
    const char *out_name = (*jni)->GetStringUTFChars(jni, sorted_path, NULL);
    unsigned char *data = NULL;
    struct sort_key *keys = NULL;
    FILE *in = NULL, *out = NULL;
    long length;
    size_t n = 0, i;

    if (in_name == NULL || out_name == NULL || (in = fopen(in_name, "rb")) == NULL)
        goto done;
    if (fseek(in, 0, SEEK_END) != 0 || (length = ftell(in)) < 0 || fseek(in, 0, SEEK_SET) != 0)
        goto done;
    n = (size_t)length / RECORD_SIZE;
    data = malloc(n * RECORD_SIZE + 1);
    keys = malloc(n * sizeof *keys + 1);
    if (data == NULL || keys == NULL || fread(data, RECORD_SIZE, n, in) != n)
        goto done;
    for (i = 0; i < n; i++) {
        keys[i].tag = get_le64(data + i * RECORD_SIZE + 16);
        keys[i].position = i;
    }
    qsort(keys, n, sizeof *keys, compare_keys);
    if ((out = fopen(out_name, "wb")) == NULL)
        goto done;
    setvbuf(out, NULL, _IOFBF, 1 << 20);
    for (i = 0; i < n; i++)
        fwrite(data + keys[i].position * RECORD_SIZE, RECORD_SIZE, 1, out);
    if (fclose(out) == 0)
        rename(out_name, in_name);
    else
        remove(out_name);
done:
    if (in != NULL)
        fclose(in);
    free(data);
    free(keys);
    if (in_name != NULL)
        (*jni)->ReleaseStringUTFChars(jni, path, in_name);
    if (out_name != NULL)
        (*jni)->ReleaseStringUTFChars(jni, sorted_path, out_name);
}

/* ---- GenCounter: sizes by allocation id ---- */

struct id_slot {
    jlong id;    /* allocation id */
    jint index;  /* its position in the caller's arrays */
};

struct size_query {
    struct id_slot *slots; /* sorted by id */
    jlong *sizes;          /* results, index-aligned with the caller's ids */
    jint count;
    int sum;               /* 1: add every live object's size, 0: keep the first one's */
};

static int compare_slots(const void *a, const void *b)
{
    const struct id_slot *x = a, *y = b;

    return x->id < y->id ? -1 : x->id > y->id;
}

static jint JNICALL size_callback(jlong class_tag, jlong size, jlong *tag_ptr, jint length, void *user_data)
{
    struct size_query *q = user_data;
    jlong id;
    jint low = 0, high = q->count, i;

    if (*tag_ptr <= MAX_CLASS_TAG || is_generated(*tag_ptr))
        return 0;
    id = alloc_id(*tag_ptr);
    while (low < high) { /* first slot whose id is >= id */
        jint mid = (low + high) / 2;
        if (q->slots[mid].id < id)
            low = mid + 1;
        else
            high = mid;
    }
    for (i = low; i < q->count && q->slots[i].id == id; i++) {
        jlong *slot_size = &q->sizes[q->slots[i].index];
        if (q->sum)
            *slot_size += size;
        else if (*slot_size == 0)
            *slot_size = size;
    }
    return 0;
}

/* One heap pass over the tagged objects, matching each agent tag's allocation id. */
static void sizes_by_allocation(JNIEnv *jni, jlongArray ids, jlongArray sizes, int sum)
{
    struct size_query q;
    jvmtiHeapCallbacks callbacks;
    jlong *id_values;
    jint i;

    q.sum = sum;
    q.count = (*jni)->GetArrayLength(jni, ids);
    if ((*jni)->GetArrayLength(jni, sizes) < q.count)
        q.count = (*jni)->GetArrayLength(jni, sizes);
    id_values = malloc(q.count * sizeof(jlong) + 1);
    q.slots = malloc(q.count * sizeof(struct id_slot) + 1);
    q.sizes = calloc(q.count + 1, sizeof(jlong));
    if (id_values != NULL && q.slots != NULL && q.sizes != NULL) {
        (*jni)->GetLongArrayRegion(jni, ids, 0, q.count, id_values);
        for (i = 0; i < q.count; i++) {
            q.slots[i].id = id_values[i];
            q.slots[i].index = i;
        }
        qsort(q.slots, q.count, sizeof(struct id_slot), compare_slots);
        memset(&callbacks, 0, sizeof callbacks);
        callbacks.heap_iteration_callback = size_callback;
        (*jvmti)->IterateThroughHeap(jvmti, JVMTI_HEAP_FILTER_UNTAGGED, NULL, &callbacks, &q);
        (*jni)->SetLongArrayRegion(jni, sizes, 0, q.count, q.sizes);
    }
    free(id_values);
    free(q.slots);
    free(q.sizes);
}

JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_calculateObjectsSizes(JNIEnv *jni, jclass cls,
                                                                                     jlongArray ids, jlongArray sizes)
{
    sizes_by_allocation(jni, ids, sizes, 0);
}

JNIEXPORT void JNICALL Java_eu_evmevex_agent_collect_GenCounter_calculateRetainedHeap(JNIEnv *jni, jclass cls,
                                                                                     jlongArray ids, jlongArray sizes)
{
    sizes_by_allocation(jni, ids, sizes, 1);
}

/* ---- SqliteDumpIndex ---- */

static int insert_run(sqlite3_stmt *plain, sqlite3_stmt *generated, jlong tag, jlong offset, jlong count)
{
    sqlite3_stmt *stmt = is_generated(tag) ? generated : plain;
    int col = 1;

    sqlite3_reset(stmt);
    sqlite3_bind_int64(stmt, col++, tag);
    if (stmt == plain)
        sqlite3_bind_int64(stmt, col++, alloc_id(tag));
    sqlite3_bind_int64(stmt, col++, offset);
    sqlite3_bind_int64(stmt, col, count);
    return sqlite3_step(stmt) == SQLITE_DONE;
}

JNIEXPORT jboolean JNICALL Java_eu_evmevex_agent_reference_dump_SqliteDumpIndex_generateIndex(JNIEnv *jni, jclass cls,
                                                                                             jstring dump_path,
                                                                                             jstring index_path)
{
    const char *dump_name = (*jni)->GetStringUTFChars(jni, dump_path, NULL);
    const char *index_name = (*jni)->GetStringUTFChars(jni, index_path, NULL);
    sqlite3 *db = NULL;
    sqlite3_stmt *plain = NULL, *generated = NULL;
    FILE *in = NULL;
    unsigned char record[RECORD_SIZE];
    jlong run_tag = 0, run_offset = 0, run_count = 0, offset = 0;
    int ok = 0;

    if (dump_name == NULL || index_name == NULL || (in = fopen(dump_name, "rb")) == NULL)
        goto done;
    setvbuf(in, NULL, _IOFBF, 1 << 20);
    if (sqlite3_open(index_name, &db) != SQLITE_OK
        || sqlite3_exec(db, "BEGIN TRANSACTION;"
                            "CREATE TABLE DUMP_INDEX(target_tag INTEGER, alloc_id INTEGER, offset INTEGER, "
                            "record_count INTEGER);"
                            "CREATE TABLE DUMP_INDEX_GENERATED(target_tag INTEGER, offset INTEGER, "
                            "record_count INTEGER);", NULL, NULL, NULL) != SQLITE_OK
        || sqlite3_prepare_v2(db, "INSERT INTO DUMP_INDEX VALUES (?, ?, ?, ?)", -1, &plain, NULL) != SQLITE_OK
        || sqlite3_prepare_v2(db, "INSERT INTO DUMP_INDEX_GENERATED VALUES (?, ?, ?)", -1, &generated, NULL)
               != SQLITE_OK)
        goto done;

    while (fread(record, RECORD_SIZE, 1, in) == 1) {
        jlong tag = get_le64(record + 16);

        if (run_count > 0 && tag != run_tag) {
            if (!insert_run(plain, generated, run_tag, run_offset, run_count))
                goto done;
            run_count = 0;
        }
        if (run_count == 0) {
            run_tag = tag;
            run_offset = offset;
        }
        run_count++;
        offset += RECORD_SIZE;
    }
    if (ferror(in) || (run_count > 0 && !insert_run(plain, generated, run_tag, run_offset, run_count)))
        goto done;
    ok = sqlite3_exec(db, "CREATE INDEX DUMP_INDEX_TAG ON DUMP_INDEX(target_tag);"
                          "CREATE INDEX DUMP_INDEX_ALLOC ON DUMP_INDEX(alloc_id);"
                          "CREATE INDEX DUMP_INDEX_GENERATED_TAG ON DUMP_INDEX_GENERATED(target_tag);"
                          "COMMIT;", NULL, NULL, NULL) == SQLITE_OK;
done:
    sqlite3_finalize(plain);
    sqlite3_finalize(generated);
    sqlite3_close(db);
    if (!ok && db != NULL)
        remove(index_name);
    if (in != NULL)
        fclose(in);
    if (dump_name != NULL)
        (*jni)->ReleaseStringUTFChars(jni, dump_path, dump_name);
    if (index_name != NULL)
        (*jni)->ReleaseStringUTFChars(jni, index_path, index_name);
    return ok ? JNI_TRUE : JNI_FALSE;
}
