/*
 * libAdeona stand-in: it stands in for the navigation engine (maps, routing,
 * rendering), which is not rebuilt here.
 *
 * It implements only the native methods that the Java code calls
 * (com.dorderix.otnav.Odyssey and Utilities.nativeCreateLog):
 *  - the config stores keep their values in memory;
 *  - nativeCreateLog prints the log line;
 *  - every other call prints one line with its name and the values it
 *    received, and returns success (true) where it returns a boolean.
 * Each printed line starts with "Adeona <call name>"; stubs.Engine.takeReceived()
 * gives a test the lines printed since its last call.
 * Arguments are read in the order the callers pass them, which for some
 * calls differs from the parameter names in the Java declarations.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- printing: one whole line per call, even from several threads ---- */

/* The line being written; each whole line goes to standard output and to the journal that
 * stubs.Engine.takeReceived() hands to a test, so that it can see what reached the engine. */
static FILE *line;
static char *lineText, *journal;
static size_t lineSize, journalSize;
static pthread_mutex_t printLock = PTHREAD_MUTEX_INITIALIZER;

static void begin(const char *name)
{
    pthread_mutex_lock(&printLock);
    line = open_memstream(&lineText, &lineSize);
    fprintf(line, "Adeona %s", name);
}

static void end(void)
{
    fputc('\n', line);
    fclose(line);
    fputs(lineText, stdout);
    fflush(stdout);
    journal = realloc(journal, journalSize + lineSize + 1);
    memcpy(journal + journalSize, lineText, lineSize + 1);
    journalSize += lineSize;
    free(lineText);
    pthread_mutex_unlock(&printLock);
}

JNIEXPORT jstring JNICALL Java_stubs_Engine_takeReceived(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&printLock);
    jstring received = (*env)->NewStringUTF(env, journal ? journal : "");
    free(journal);
    journal = NULL;
    journalSize = 0;
    pthread_mutex_unlock(&printLock);
    return received;
}

static void pvalue(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (c) {
        fprintf(line, "\"%s\"", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    } else {
        fputs("null", line);
    }
}

static void pstr(JNIEnv *env, const char *label, jstring s)
{
    fprintf(line, " %s=", label);
    pvalue(env, s);
}

static void pbool(const char *label, jboolean b) { fprintf(line, " %s=%s", label, b ? "true" : "false"); }
static void pint(const char *label, jint i) { fprintf(line, " %s=%d", label, (int)i); }
static void pdouble(const char *label, jdouble d) { fprintf(line, " %s=%.7f", label, (double)d); }

static void pstrarray(JNIEnv *env, const char *label, jobjectArray a)
{
    if (!a) {
        fprintf(line, " %s=null", label);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    fprintf(line, " %s=[", label);
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        fputs(i ? ", " : "", line);
        pvalue(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    fputc(']', line);
}

/* Prints the String fields of obj that are set (not null), named without "m_s". */
static void pfields(JNIEnv *env, jobject obj, const char *const *fields)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    for (; *fields; fields++) {
        jfieldID id = (*env)->GetFieldID(env, cls, *fields, "Ljava/lang/String;");
        if (!id) { /* field renamed in Java: skip it */
            (*env)->ExceptionClear(env);
            continue;
        }
        jstring s = (*env)->GetObjectField(env, obj, id);
        if (s)
            pstr(env, *fields + 3, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- config stores: store / section / key -> value, in memory ---- */

struct entry {
    char *store, *section, *key, *value;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *jdup(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int eq(const char *a, const char *b) { return a && b ? !strcmp(a, b) : a == b; }

static struct entry **find(const char *store, const char *section, const char *key)
{
    struct entry **e = &entries;
    while (*e && !(eq((*e)->store, store) && eq((*e)->section, section) && eq((*e)->key, key)))
        e = &(*e)->next;
    return e;
}

static void drop(struct entry **e)
{
    struct entry *gone = *e;
    *e = gone->next;
    free(gone->store);
    free(gone->section);
    free(gone->key);
    free(gone->value);
    free(gone);
}

JNIEXPORT jstring JNICALL Java_com_dorderix_otnav_Odyssey_GetValueFromConfigStore(
    JNIEnv *env, jclass cls, jstring store, jstring section, jstring key, jstring def)
{
    char *st = jdup(env, store), *se = jdup(env, section), *k = jdup(env, key);
    pthread_mutex_lock(&lock);
    struct entry *e = *find(st, se, k);
    char *value = e && e->value ? strdup(e->value) : NULL;
    int found = e != NULL;
    pthread_mutex_unlock(&lock);
    jstring result = found ? (value ? (*env)->NewStringUTF(env, value) : NULL) : def;
    begin("GetValueFromConfigStore");
    pstr(env, "store", store);
    pstr(env, "section", section);
    pstr(env, "key", key);
    fputs(" -> ", line);
    pvalue(env, result);
    if (!found)
        fprintf(line, " (default)");
    end();
    free(st);
    free(se);
    free(k);
    free(value);
    return result;
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetValueToConfigStore(
    JNIEnv *env, jclass cls, jstring store, jstring section, jstring key, jstring value)
{
    char *st = jdup(env, store), *se = jdup(env, section), *k = jdup(env, key), *v = jdup(env, value);
    pthread_mutex_lock(&lock);
    struct entry **e = find(st, se, k);
    if (*e) {
        free((*e)->value);
        (*e)->value = v;
        free(st);
        free(se);
        free(k);
    } else {
        struct entry *n = malloc(sizeof *n);
        *n = (struct entry){st, se, k, v, NULL};
        *e = n;
    }
    pthread_mutex_unlock(&lock);
    begin("SetValueToConfigStore");
    pstr(env, "store", store);
    pstr(env, "section", section);
    pstr(env, "key", key);
    pstr(env, "value", value);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_ClearSectionFromConfigStore(
    JNIEnv *env, jclass cls, jstring store, jstring section)
{
    char *st = jdup(env, store), *se = jdup(env, section);
    pthread_mutex_lock(&lock);
    for (struct entry **e = &entries; *e;)
        if (eq((*e)->store, st) && eq((*e)->section, se))
            drop(e);
        else
            e = &(*e)->next;
    pthread_mutex_unlock(&lock);
    begin("ClearSectionFromConfigStore");
    pstr(env, "store", store);
    pstr(env, "section", section);
    end();
    free(st);
    free(se);
}

/* The values stay in memory: saving only reports the call. */
JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SaveValueToConfigStore(
    JNIEnv *env, jclass cls, jstring store)
{
    begin("SaveValueToConfigStore");
    pstr(env, "store", store);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SaveAllConfigurationStores(JNIEnv *env, jclass cls)
{
    begin("SaveAllConfigurationStores");
    end();
}

/* ---- log ---- */

static void createLog(JNIEnv *env, jstring file, jstring method, jint level, jstring text)
{
    static const char *const levels[] = {"DBG", "INFO", "WARN", "ERR"};
    begin("nativeCreateLog");
    if (level >= 0 && level < 4)
        fprintf(line, " [%s]", levels[level]);
    else
        fprintf(line, " [%d]", (int)level);
    pstr(env, "file", file);
    pstr(env, "method", method);
    pstr(env, "log", text);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_nativeCreateLog(
    JNIEnv *env, jclass cls, jstring file, jstring method, jint level, jstring text)
{
    createLog(env, file, method, level, text);
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Utilities_nativeCreateLog(
    JNIEnv *env, jclass cls, jstring file, jstring method, jint level, jstring text)
{
    createLog(env, file, method, level, text);
}

/* ---- lifecycle and device state ---- */

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_OnCreate(JNIEnv *env, jobject thiz)
{
    begin("OnCreate");
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_OnDestroy(JNIEnv *env, jobject thiz)
{
    begin("OnDestroy");
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetPaths(
    JNIEnv *env, jclass cls, jstring codePath, jstring filesDir, jstring cacheDir, jstring hostRoot,
    jstring packageName, jstring mediaFile, jobjectArray externalDirs)
{
    begin("SetPaths");
    pstr(env, "codePath", codePath);
    pstr(env, "filesDir", filesDir);
    pstr(env, "cacheDir", cacheDir);
    pstr(env, "hostRoot", hostRoot);
    pstr(env, "packageName", packageName);
    pstr(env, "mediaFile", mediaFile);
    pstrarray(env, "externalDirs", externalDirs);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetVersion(JNIEnv *env, jclass cls, jstring version)
{
    begin("SetVersion");
    pstr(env, "version", version);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_UpdateExternalPathEnvVariable(JNIEnv *env, jclass cls)
{
    begin("UpdateExternalPathEnvVariable");
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_UpdateExternalPaths(JNIEnv *env, jclass cls, jobjectArray paths)
{
    begin("UpdateExternalPaths");
    pstrarray(env, "paths", paths);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetScreenSize(JNIEnv *env, jclass cls, jint width, jint height)
{
    begin("SetScreenSize");
    pint("width", width);
    pint("height", height);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetFoldingState(JNIEnv *env, jclass cls, jint state)
{
    begin("SetFoldingState");
    pint("state", state);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_VolumeChange(JNIEnv *env, jclass cls)
{
    begin("VolumeChange");
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_OnCharacters(JNIEnv *env, jclass cls, jstring chars)
{
    begin("OnCharacters");
    pstr(env, "chars", chars);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_TerminateGPSPositionLogger(JNIEnv *env, jclass cls)
{
    begin("TerminateGPSPositionLogger");
    end();
}

JNIEXPORT jboolean JNICALL Java_com_dorderix_otnav_Odyssey_ShowLoadingSpinner(JNIEnv *env, jclass cls, jboolean show)
{
    begin("ShowLoadingSpinner");
    pbool("show", show);
    end();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_OnNewHOSDataReceived(JNIEnv *env, jobject thiz, jstring hosData)
{
    begin("OnNewHOSDataReceived");
    pstr(env, "hosData", hosData);
    end();
}

/* Callers pass: level, whether unplugged, whether charging. */
JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetBatteryStatus(
    JNIEnv *env, jclass cls, jint level, jboolean unplugged, jboolean charging)
{
    begin("SetBatteryStatus");
    pint("level", level);
    pbool("unplugged", unplugged);
    pbool("charging", charging);
    end();
}

/* Callers pass: longitude, latitude, altitude, heading, speed, accuracy, time, hasFix. */
JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetLocation(
    JNIEnv *env, jclass cls, jdouble longitude, jdouble latitude, jdouble altitude, jdouble heading,
    jdouble speed, jdouble accuracy, jlong time, jboolean hasFix)
{
    begin("SetLocation");
    fprintf(line, " longitude=%.7f latitude=%.7f altitude=%g heading=%g speed=%g accuracy=%g time=%lld",
           longitude, latitude, altitude, heading, speed, accuracy, (long long)time);
    pbool("hasFix", hasFix);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetIsKeyboardShownFromOTNav(JNIEnv *env, jclass cls, jboolean shown)
{
    begin("SetIsKeyboardShownFromOTNav");
    pbool("shown", shown);
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_ForceRecenterMapIfScrollingMainMap(JNIEnv *env, jclass cls)
{
    begin("ForceRecenterMapIfScrollingMainMap");
    end();
}

JNIEXPORT void JNICALL Java_com_dorderix_otnav_Odyssey_SetIsOTNavInBackground(JNIEnv *env, jclass cls, jboolean inBackground)
{
    begin("SetIsOTNavInBackground");
    pbool("inBackground", inBackground);
    end();
}

/* ---- trips and routes ---- */

JNIEXPORT jboolean JNICALL Java_com_dorderix_otnav_Odyssey_SendGeo(
    JNIEnv *env, jclass cls, jdoubleArray coordinates, jboolean navigate, jstring name)
{
    begin("SendGeo");
    jsize n = coordinates ? (*env)->GetArrayLength(env, coordinates) : 0;
    jdouble c[2] = {0, 0};
    if (n >= 2) {
        (*env)->GetDoubleArrayRegion(env, coordinates, 0, 2, c);
        pdouble("latitude", c[0]);
        pdouble("longitude", c[1]);
    } else {
        fprintf(line, " coordinates=(%d values)", (int)n);
    }
    pbool("navigate", navigate);
    pstr(env, "name", name);
    end();
    return JNI_TRUE;
}

/* Callers pass routeSettings.m_sAutoRoute as the first argument (declared sRouteId). */
JNIEXPORT jboolean JNICALL Java_com_dorderix_otnav_Odyssey_SendRouteAndTripSettingsData(
    JNIEnv *env, jclass cls, jstring autoRoute, jobject settings, jobjectArray stops)
{
    static const char *const settingFields[] = {
        "m_sAutoRoute", "m_sEnforceRoutePlan", "m_sHasCommercialRestrictions", "m_sHazmatClass",
        "m_sHeight", "m_sLaunchedBy", "m_sLength", "m_sLoad",
        "m_sMinimumETAImprovementForANewRecommendationInMins", "m_sOmniRoadPreferred",
        "m_sRouteName", "m_sTruckRoadPreferred", "m_sUseDirtRd", "m_sUseHistoricSpeed",
        "m_sUseLegalRestrictions", "m_sUseLocalRoads", "m_sUseRealTimeTrafficData",
        "m_sUseShortestDistancePath", "m_sUseTolls", "m_sUseUTurns", "m_sWeight", "m_sWidth", NULL};
    static const char *const stopFields[] = {
        "m_sLatitude", "m_sLongitude", "m_sAddressLine1", "m_sAddressRegion3",
        "m_sAddressRegion1", "m_sAddressPostalCode", "m_sAddressCountry", NULL};

    begin("SendRouteAndTripSettingsData");
    pstr(env, "autoRoute", autoRoute);
    fprintf(line, " settings:");
    if (settings)
        pfields(env, settings, settingFields);
    else
        fprintf(line, " null");
    jsize n = stops ? (*env)->GetArrayLength(env, stops) : 0;
    fprintf(line, " stops=%d", (int)n);
    for (jsize i = 0; i < n; i++) {
        jobject stop = (*env)->GetObjectArrayElement(env, stops, i);
        fprintf(line, " | stop%d:", (int)i + 1);
        if (stop)
            pfields(env, stop, stopFields);
        else
            fprintf(line, " null");
        (*env)->DeleteLocalRef(env, stop);
    }
    end();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorderix_otnav_Odyssey_CancelRouteByThirdPartyApp(
    JNIEnv *env, jclass cls, jstring routeId, jboolean manualArrivePrompt)
{
    begin("CancelRouteByThirdPartyApp");
    pstr(env, "routeId", routeId);
    pbool("manualArrivePrompt", manualArrivePrompt);
    end();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorderix_otnav_Odyssey_ManualArriveRouteByThirdPartyApp(
    JNIEnv *env, jclass cls, jstring routeId)
{
    begin("ManualArriveRouteByThirdPartyApp");
    pstr(env, "routeId", routeId);
    end();
    return JNI_TRUE;
}
